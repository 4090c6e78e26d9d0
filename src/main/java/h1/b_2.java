/*
 * Picks, for each attempt on an SSLSocket, the next entry of connectionSpecs whose c check passes,
 * and remembers the position so later calls continue past it. a picks and applies an entry and
 * records whether a later entry could still match. b runs after an IOException and reads that
 * record to decide on a retry, so a must have run first.
 */
package h1;

import e1.k_2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

public final class b_2 {
    /**
     * Index of the first entry a will consider; it only moves forward, past each chosen entry.
     */
    private int nextModeIndex = 0;
    private boolean isFallbackPossible;
    private boolean isFallback;
    private final List connectionSpecs;
    public b_2(List connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }
    private boolean isCompatible(SSLSocket socket) {
        for (int i = nextModeIndex; i < connectionSpecs.size(); i++) {
            k_2 connectionSpec = (k_2) connectionSpecs.get(i);
            if (connectionSpec.c(socket)) {
                return true;
            }
        }
        return false;
    }
    public k_2 a(SSLSocket sslSocket) throws UnknownServiceException {
        int size = connectionSpecs.size();
        k_2 tlsConfiguration = null;
        for (int index = nextModeIndex; index < size; index++) {
            k_2 connectionSpec = (k_2) connectionSpecs.get(index);
            if (connectionSpec.c(sslSocket)) {
                tlsConfiguration = connectionSpec;
                nextModeIndex = index + 1;
                break;
            }
        }
        if (tlsConfiguration == null) {
            // An empty list, or no remaining matching entry, ends here.
            throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + isFallback + ", modes=" + connectionSpecs + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
        }
        // Checked after nextModeIndex has moved, so only later entries count. Take specs [A, B, C]
        // where A and C match: choosing A sets the index to 1, and C makes fallback possible.
        // Choosing C next sets the index to 3 and leaves the flag false.
        isFallbackPossible = isCompatible(sslSocket);
        f1.a_2.a.c(tlsConfiguration, sslSocket, isFallback);
        return tlsConfiguration;
    }
    public boolean b(IOException ex) {
        // Set before any check, so even a refused retry makes the next call to a pass isFallback
        // as true.
        isFallback = true;
        if (!isFallbackPossible) {
            return false;
        }
        if (ex instanceof ProtocolException) {
            return false;
        }
        if (ex instanceof InterruptedIOException) {
            return false;
        }
        boolean retry;
        // A handshake failure caused by a CertificateException is not retried; other SSLException
        // types are, except SSLPeerUnverifiedException.
        if (ex instanceof SSLHandshakeException) {
            if (ex.getCause() instanceof CertificateException) {
                return false;
            }
            retry = true;
        } else retry = !(ex instanceof SSLPeerUnverifiedException) && (ex instanceof SSLProtocolException || ex instanceof SSLException);
        return retry;
    }
}
