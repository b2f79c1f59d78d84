/* Stand-in for PureTLS's SSLSocket, which no registry serves: a java.net.Socket that
 * connects and handshakes at once, over a JSSE socket made from the SSLContext. */
package COM.claymoresystems.ptls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLSocket extends Socket {
    javax.net.ssl.SSLSocket ssl;

    public SSLSocket(SSLContext ctx, String host, int port) throws Exception {
        ssl = (javax.net.ssl.SSLSocket) ctx.getJSSEContext().getSocketFactory().createSocket(host, port);
        ssl.startHandshake();
    }

    public InputStream getInputStream() throws IOException {
        return ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return ssl.getOutputStream();
    }

    public void close() throws IOException {
        ssl.close();
    }
}
