/*
 * Loopback HTTP server on a free port, built on the JDK's com.sun.net.httpserver. Its handler
 * thread records each request's Content-Type, Authorization and body, and answers with the oldest
 * queued reply or with 200 {}. Only after replying does it queue the Pedido, so any request pedido
 * returns has already been answered. Tests queue replies with responder before the request
 * arrives, read requests with pedido, and stop the server with close, after which connections to
 * url fail.
 */
package app.rentaria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The caller's server on loopback: records each request and answers the next queued reply. */
final class Servidor implements AutoCloseable {
    record Pedido(String tipo, String autorizacao, String corpo) {}

    private record Resposta(int codigo, String corpo) {}

    private final HttpServer http;
    private final BlockingQueue<Pedido> pedidos = new LinkedBlockingQueue<>();
    private final BlockingQueue<Resposta> respostas = new LinkedBlockingQueue<>();
    final String url;

    Servidor() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        // The "/" context matches every path, including /presenca.
        http.createContext("/", troca -> {
            Pedido pedido = new Pedido(troca.getRequestHeaders().getFirst("Content-Type"),
                troca.getRequestHeaders().getFirst("Authorization"),
                new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Does not block, and replies are used in the order they were queued.
            Resposta resposta = respostas.poll();
            if (resposta == null) {
                resposta = new Resposta(200, "{}");
            }
            byte[] corpo = resposta.corpo().getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(resposta.codigo(), corpo.length);
            try (OutputStream os = troca.getResponseBody()) {
                os.write(corpo);
            }
            // Recorded only after the reply is written, so pedido never returns a request still
            // waiting for its answer.
            pedidos.add(pedido);
        });
        http.start();
        // Plain http. The service tests write this url straight into the preferences, since
        // iniciar refuses http.
        url = "http://" + local.getHostAddress() + ":" + http.getAddress().getPort() + "/presenca";
    }

    /** Queues the reply to the next request (a plain 200 {} when none is queued). */
    void responder(int codigo, String corpo) {
        respostas.add(new Resposta(codigo, corpo));
    }

    /**
     * The next request that was answered, or null when none comes within the given seconds. The
     * main looper runs meanwhile, as the service posts its reschedules and shutdowns there.
     */
    Pedido pedido(int segundos) throws InterruptedException {
        // Multiplied as a long, so 5 becomes a 5000 ms deadline.
        for (long fim = System.currentTimeMillis() + segundos * 1000L; System.currentTimeMillis() < fim; ) {
            // Runs the main looper before each 10 ms poll so the service's posted reschedules and
            // stops happen while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Pedido pedido = pedidos.poll(10, TimeUnit.MILLISECONDS);
            if (pedido != null) {
                return pedido;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        http.stop(0);
    }
}
