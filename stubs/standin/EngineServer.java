// Stand-in for the script engine, the device-automation engine that the app talks to over gRPC (not
// rebuilt): a gRPC server on this machine that answers the calls rpc.GrpcApi makes. Script text runs
// in Rhino, in one scope that lives as long as the server. Scripts get log(text), which goes to every
// open log stream; execute(command), which runs a shell command here, as the engine runs it on the
// device, and returns what it printed; and setUserInfo(sessionId, userId, deviceId, userPlan), which
// the app calls first and which keeps those values in the global userInfo.
package standin;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rpc.GrpcApi;
import script.rpc.Empty;
import script.rpc.LogMessage;
import script.rpc.Script;
import script.rpc.ScriptEngineGrpc;

public final class EngineServer extends ScriptEngineGrpc.ScriptEngineImplBase {

    private final List<StreamObserver<LogMessage>> logStreams = new CopyOnWriteArrayList<>();
    /** Scripts run one at a time, as on the device. */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    private final Server server;
    private Scriptable scope;

    private EngineServer(int port) throws IOException {
        server = OkHttpServerBuilder
                .forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), InsecureServerCredentials.create())
                .addService(this)
                .build()
                .start();
    }

    /** On the port of the app's engine address setting (GrpcApi.ADDRESS). */
    public static EngineServer start() throws IOException {
        // The port is the text after the last colon of the address, so an address ending in
        // ":50051" gives 50051.
        return new EngineServer(Integer.parseInt(GrpcApi.ADDRESS.substring(GrpcApi.ADDRESS.lastIndexOf(':') + 1)));
    }

    public static void main(String[] args) throws Exception {
        start().server.awaitTermination();
    }

    public void stop() {
        server.shutdownNow();
        engineThread.shutdownNow();
    }

    /** A line of the engine's log, sent to every open log stream (one sender at a time, as gRPC needs). */
    public synchronized void log(String text) {
        LogMessage message = LogMessage.newBuilder().setMessage(text).build();
        for (StreamObserver<LogMessage> stream : logStreams) {
            stream.onNext(message);
        }
    }

    private static LogMessage message(Object value) {
        return LogMessage.newBuilder().setMessage(Context.toString(value)).build();
    }

    /** Runs the text on the engine's thread; answers with its value, or with the script's error. */
    private void run(Script request, StreamObserver<LogMessage> observer) {
        engineThread.execute(() -> {
            Context cx = Context.enter();
            try {
                // Interpreted mode, so Rhino compiles no classes for the scripts.
                cx.setOptimizationLevel(-1);
                if (scope == null) {
                    scope = cx.initStandardObjects();
                    ScriptableObject.putProperty(scope, "log", new BaseFunction() {
                        @Override
                        public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                            log(args.length > 0 ? Context.toString(args[0]) : "");
                            return Context.getUndefinedValue();
                        }
                    });
                    cx.evaluateString(scope, "function setUserInfo(sessionId, userId, deviceId, userPlan) {"
                            + " userInfo = {sessionId: sessionId, userId: userId, deviceId: deviceId, userPlan: userPlan}; }",
                            "engine", 1, null);
                    ScriptableObject.putProperty(scope, "execute", new BaseFunction() {
                        @Override
                        public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                            return shell(Context.toString(args[0]));
                        }
                    });
                }
                Object value = cx.evaluateString(scope, request.getText(), "script", 1, null);
                observer.onNext(message(value));
                observer.onCompleted();
            } catch (RhinoException e) {
                observer.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
            } finally {
                Context.exit();
            }
        });
    }

    private static String shell(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            try (InputStream output = process.getInputStream()) {
                String text = new String(output.readAllBytes(), StandardCharsets.UTF_8);
                process.waitFor();
                return text;
            }
        } catch (IOException | InterruptedException e) {
            throw Context.reportRuntimeError(e.toString());
        }
    }

    @Override
    public void runScript(Script request, StreamObserver<LogMessage> responseObserver) {
        run(request, responseObserver);
    }

    @Override
    public void execute(Script request, StreamObserver<LogMessage> responseObserver) {
        run(request, responseObserver);
    }

    @Override
    public void streamLogs(Empty request, StreamObserver<LogMessage> responseObserver) {
        ((ServerCallStreamObserver<LogMessage>) responseObserver).setOnCancelHandler(() -> logStreams.remove(responseObserver));
        logStreams.add(responseObserver);
    }
}
