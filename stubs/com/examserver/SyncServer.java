/*
 * Stand-in for the exam body's sync server and its device-tracker service, which can't be had
 * here: a small HTTP server on loopback that keeps what the app posts and answers from it.
 *   POST /Sync/Attendance    {"Attendances": [...]}                       -> {"Received": n}
 *   POST /Sync/Malpractices  {"Malpractices": [...], "MalpracticeImages": [...] or null}
 *                                                                          -> {"Received": n}
 *   POST /DeviceTracker      a device tracker record                       -> {"Message": records held}
 * A body it cannot read gets 400, any other path 404. Each request is logged as "path status".
 */
package com.examserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncServer {
	public final List<JsonObject> attendances = new CopyOnWriteArrayList<>();
	public final List<JsonObject> malpractices = new CopyOnWriteArrayList<>();
	public final List<JsonObject> malpracticeImages = new CopyOnWriteArrayList<>();
	public final List<JsonObject> deviceTrackers = new CopyOnWriteArrayList<>();
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public SyncServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Base URL of the attendance and malpractice service. */
	public String syncUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String deviceTrackerUrl() {
		return syncUrl() + "DeviceTracker";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonObject answer = new JsonObject();
		int status = 200;
		try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
			if (path.equals("/Sync/Attendance")) {
				answer.addProperty("Received", keep(request.getAsJsonArray("Attendances"), attendances));
			} else if (path.equals("/Sync/Malpractices")) {
				answer.addProperty("Received", keep(request.getAsJsonArray("Malpractices"), malpractices));
				if (request.has("MalpracticeImages")) {
					keep(request.getAsJsonArray("MalpracticeImages"), malpracticeImages);
				}
			} else if (path.equals("/DeviceTracker")) {
				deviceTrackers.add(request);
				answer.addProperty("Message", deviceTrackers.size());
			} else {
				status = 404;
			}
		} catch (RuntimeException e) {
			status = 400;
		}
		requests.add(path + " " + status);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int keep(JsonArray records, List<JsonObject> into) {
		for (JsonElement record : records) {
			// the app sends null for an image row without files
			if (record.isJsonObject()) {
				into.add(record.getAsJsonObject());
			}
		}
		return records.size();
	}
}
