// Stand-in for the script catalogue server (not to be had here): nanohttpd's file server serving the
// folder stubs/catalogue on this machine, at the address of the app's catalogueUrl setting. The folder
// holds catalogue.json (the app's ScriptConfigDoc in JSON) and the script zips and libraries it names.
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

public final class CatalogueServer {

    public static final int PORT = 8090;

    private CatalogueServer() {
    }

    /** Serves the folder until the server is stopped. */
    public static SimpleWebServer start(File folder) throws IOException {
        SimpleWebServer server = new SimpleWebServer("localhost", PORT, folder, true);
        // The server threads are daemons, so main must join to keep the process serving.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/catalogue"));
        Thread.currentThread().join();
    }
}
