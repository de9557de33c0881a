#!/usr/bin/env bash
# Stand-in for the Kafka cluster the service reads: a real single-node Kafka broker (KRaft mode,
# 127.0.0.1:9092) from Maven Central's kafka_2.13 jars, not a rebuild.
#   stubs/kafka/kafka.sh start          start the broker in the background (log in stubs/kafka/target/)
#   stubs/kafka/kafka.sh send TOPIC     put each line of standard input on TOPIC
#   stubs/kafka/kafka.sh stop
set -e
cd "$(dirname "$0")"
[ -d target/libs ] || mvn -B -q dependency:copy-dependencies -DoutputDirectory=target/libs
run() { java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "target/libs/*" "$@"; }
case "$1" in
start)
    mkdir -p target
    cat > target/server.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
log.dirs=$PWD/target/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
    rm -rf target/data
    run kafka.tools.StorageTool format -t "$(run kafka.tools.StorageTool random-uuid)" -c target/server.properties
    nohup java -cp "target/libs/*" kafka.Kafka target/server.properties > target/kafka.log 2>&1 &
    echo $! > target/kafka.pid
    echo "kafka started on 127.0.0.1:9092, log: stubs/kafka/target/kafka.log" ;;
send)
    run kafka.tools.ConsoleProducer --bootstrap-server 127.0.0.1:9092 --topic "$2" ;;
stop)
    kill "$(cat target/kafka.pid)" ;;
*)
    echo "usage: $0 start|send TOPIC|stop"; exit 1 ;;
esac
