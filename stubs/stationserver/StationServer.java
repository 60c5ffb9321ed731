// Stand-in for the station server: serves stubs/station over HTTP on loopback, with an endless ICY stream.
package stationserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StationServer {

	private static final int META_INTERVAL = 8192;
	private static final File ROOT = new File(System.getProperty("user.dir"), "stubs/station");

	private final ServerSocket serverSocket;
	private volatile boolean stopped;

	private StationServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static StationServer start(int port) {
		try {
			StationServer server = new StationServer(port);
			daemon(server::acceptLoop);
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start the station server on port " + port, e);
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "StationServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		stopped = true;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
	}

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket socket = serverSocket.accept();
				daemon(() -> serve(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] requestLine = String.valueOf(in.readLine()).split(" ");
			boolean icy = false;
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			}
			String path = requestLine.length > 1 ? requestLine[1].split("\\?")[0] : "/";
			OutputStream out = socket.getOutputStream();
			File file = new File(ROOT, path.substring(1));
			if (path.matches("/stream\\d*\\.mp3")) {
				stream(out, icy);
			} else if (path.contains("..") || !file.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				if (path.matches(".*\\.(json|xml|pls|txt|html)")) {
					body = new String(body, StandardCharsets.UTF_8).replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
				}
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(path) + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
			}
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	/** Loops stream.mp3 until the client disconnects, with an ICY metadata block every META_INTERVAL bytes when asked. */
	private void stream(OutputStream out, boolean icy) throws IOException, InterruptedException {
		byte[] audio = Files.readAllBytes(new File(ROOT, "stream.mp3").toPath());
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio Demo\r\n" + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		byte[] chunk = new byte[META_INTERVAL];
		int pos = 0;
		while (!stopped) {
			for (int i = 0; i < META_INTERVAL; i++, pos = (pos + 1) % audio.length) {
				chunk[i] = audio[pos];
			}
			out.write(chunk);
			if (icy) {
				out.write(metadataBlock());
			}
			out.flush();
			Thread.sleep(100);
		}
	}

	private static byte[] metadataBlock() throws IOException {
		String title = new String(Files.readAllBytes(new File(ROOT, "now_playing.txt").toPath()), StandardCharsets.UTF_8).split("\r?\n")[0];
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String[] types = {"json", "application/json", "xml", "text/xml", "pls", "audio/x-scpls", "txt", "text/plain",
				"html", "text/html", "png", "image/png", "jpg", "image/jpeg", "mp3", "audio/mpeg"};
		for (int i = 0; i < types.length; i += 2) {
			if (types[i].equals(ext)) {
				return types[i + 1];
			}
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws InterruptedException {
		StationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		System.out.println("Station server at " + server.getBaseUrl() + " serving " + ROOT);
		Thread.currentThread().join();
	}
}
