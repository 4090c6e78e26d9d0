/*
 * Wraps one channel to the script engine and its asynchronous stub. Each call turns its text into
 * a Script message and returns at once. Results arrive on the given observer, on gRPC's threads.
 */
package rpc;

import io.grpc.ManagedChannel;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.StreamObserver;
import script.rpc.Empty;
import script.rpc.LogMessage;
import script.rpc.Script;
import script.rpc.ScriptEngineGrpc;

/**
 * Client of the script engine (src/main/proto/engine.proto). The engine runs on the device, so the
 * address setting (system property robotmon.engine) defaults to this machine.
 */
public class GrpcApi {

    /**
     * Read once when the class loads, so a later change to the property is not seen.
     */
    public static final String ADDRESS = System.getProperty("robotmon.engine", "localhost:50051");

    private final ManagedChannel channel;
    private final ScriptEngineGrpc.ScriptEngineStub stub;

    public GrpcApi() {
        // usePlaintext connects without TLS.
        channel = OkHttpChannelBuilder.forTarget(ADDRESS).usePlaintext().build();
        stub = ScriptEngineGrpc.newStub(channel);
    }

    private static Script script(String js) {
        return Script.newBuilder().setText(js).build();
    }

    /** Loads script text into the engine; the observer gets one message once it is loaded. */
    public void runScript(String js, StreamObserver<LogMessage> observer) {
        stub.runScript(script(js), observer);
    }

    /** Runs script text; the observer gets what it prints, then completes. */
    public void execute(String js, StreamObserver<LogMessage> observer) {
        stub.execute(script(js), observer);
    }

    /**
     * Sends an empty request; what arrives, and when the stream ends, is up to the engine.
     */
    public void streamLogs(StreamObserver<LogMessage> observer) {
        stub.streamLogs(Empty.getDefaultInstance(), observer);
    }

    /** New calls are refused; calls already open run until the engine ends them. */
    public void shutdown() {
        channel.shutdown();
    }
}
