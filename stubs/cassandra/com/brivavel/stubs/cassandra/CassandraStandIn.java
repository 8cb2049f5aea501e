/*
 * STAND-IN, not Cassandra: a small in-memory server that speaks Cassandra 2.0's Thrift interface
 * (cassandra-thrift 2.0.4 Cassandra.Processor on libthrift, framed transport, binary protocol,
 * one thread per connection), so that the project's Hector and raw Thrift code can run where a
 * real Cassandra cannot. It binds 127.0.0.1 only; nothing is persisted.
 *
 * Usage: java -cp <classpath> com.brivavel.stubs.cassandra.CassandraStandIn [port]
 *        (or -Dcassandra.port=<port>; default 9160)
 */
package com.brivavel.stubs.cassandra;

import java.net.InetSocketAddress;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

public final class CassandraStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cassandra.port", 9160);
        final StandInStore store = new StandInStore();
        TThreadPoolServer.Args server = new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress("127.0.0.1", port)))
                .processorFactory(new TProcessorFactory(null) {
                    @Override
                    public TProcessor getProcessor(TTransport client) {
                        // one handler per connection, since set_keyspace is per connection
                        return new Cassandra.Processor<StandInHandler>(new StandInHandler(store));
                    }
                })
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory());
        System.out.println("Cassandra stand-in listening on 127.0.0.1:" + port);
        new TThreadPoolServer(server).serve();
    }
}
