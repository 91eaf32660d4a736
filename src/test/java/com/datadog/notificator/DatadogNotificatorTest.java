/*
 * Checks what DatadogNotificator posts, using one DatadogApiStub that is started with the key
 * "test-key" for the whole class and records each accepted request. The recorded requests are
 * cleared before each test. Expected bodies are parsed and compared as JSON, so the single quotes
 * in the literals are allowed.
 */
package com.datadog.notificator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datadog.notificator.DatadogNotificator.AlertType;
import com.datadog.notificator.DatadogNotificator.DatadogMetric;
import com.datadog.notificator.DatadogNotificator.Priority;
import com.google.gson.JsonParser;

import datadogapi.DatadogApiStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatadogNotificatorTest {

	private static DatadogApiStub api;
	/**
	 * Shares the stub's key, so its requests are accepted.
	 */
	private final DatadogNotificator notificator = new DatadogNotificator("test-key", "test-host");

	@BeforeAll
	static void startApi() throws Exception {
		api = new DatadogApiStub("test-key");
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	@BeforeEach
	void clearApi() {
		api.received.clear();
	}

	private DatadogMetric metric(String name, List<String> tags) {
		DatadogMetric metric = new DatadogMetric();
		metric.setMetric(name);
		// A fixed time lets the expected bodies spell out each point exactly.
		metric.setPoints(DatadogNotificator.createPoint("7", "1700000000"));
		metric.setHost(notificator.getHost());
		metric.setTags(tags);
		return metric;
	}

	private void assertReceived(String path, String json) {
		// Comparing with a one-element list requires exactly one request, with this path and body.
		assertEquals(List.of(new DatadogApiStub.Request(path, JsonParser.parseString(json))), api.received);
	}

	@Test
	void sendMetricPostsAllMetricsAsOneSeries() {
		DatadogMetric counter = metric("jobs.done", null);
		counter.setType(DatadogNotificator.MetricType.counter);
		// The expected body keeps only env:prod of the two tags, has no tags for the null list,
		// and shows the unset type as gauge.
		notificator.sendMetric(new ArrayList<DatadogMetric>(List.of(metric("queue.size", Arrays.asList("env:prod", "role:db")), counter)));
		assertReceived("/api/v1/series", "{series:["
				+ "{metric:'queue.size',points:[['1700000000','7']],type:'gauge',host:'test-host',tags:['env:prod']},"
				+ "{metric:'jobs.done',points:[['1700000000','7']],type:'counter',host:'test-host'}]}");
	}

	@Test
	void sendEventPostsTheMappedFieldsWithNonAsciiTextIntact() {
		notificator.sendEvent("Deploy", "Déploiement réussi ✓", Priority.LOW, List.of("env:prod"), AlertType.WARNING, "deploys");
		assertReceived("/api/v1/events", "{title:'Deploy',text:'Déploiement réussi ✓',priority:'low',"
				+ "tags:['env:prod'],aggregation_key:'deploys',alert_type:'Warning'}");
	}

	@Test
	void noopQueuesEachBodyInOrderAndSendsNothing() {
		notificator.setNoop(true);
		notificator.sendMetric(new ArrayList<DatadogMetric>(List.of(metric("queue.size", null))));
		notificator.sendEvent("Deploy", "done", Priority.NORMAL, null, AlertType.INFO, null);
		// With noop set, nothing reaches the server. Each body is queued as a JSON string in call
		// order, and the null tags and aggregation key are left out.
		assertTrue(api.received.isEmpty());
		assertEquals(List.of(
				"{\"series\":[{\"metric\":\"queue.size\",\"points\":[[\"1700000000\",\"7\"]],\"type\":\"gauge\",\"host\":\"test-host\"}]}",
				"{\"title\":\"Deploy\",\"text\":\"done\",\"priority\":\"normal\",\"alert_type\":\"Info\"}"), notificator.getNoopQueue());
	}

	@Test
	void refusedKeyReturnsWithoutThrowingAndNothingIsRecorded() {
		// The stub answers this key with 403, and the call must return without throwing.
		new DatadogNotificator("wrong-key", "test-host").sendEvent("Deploy", "done", Priority.NORMAL, null, AlertType.INFO, null);
		assertTrue(api.received.isEmpty());
	}

	@Test
	void createPointWithoutTimeTakesTheCurrentEpochSeconds() {
		long before = System.currentTimeMillis() / 1000;
		String[][] points = DatadogNotificator.createPoint("5", null);
		long time = Long.parseLong(points[0][0]);
		// Reading the clock before and after allows the call to cross a second boundary.
		assertTrue(before <= time && time <= System.currentTimeMillis() / 1000);
		assertEquals("5", points[0][1]);
	}

	@Test
	void setTagsKeepsTheFirstTagAndLeavesTheCallersList() {
		List<String> tags = Arrays.asList("env:prod", "role:db");
		assertEquals(List.of("env:prod"), metric("queue.size", tags).getTags());
		// The caller's list is unchanged, so setTags does not trim it in place.
		assertEquals(List.of("env:prod", "role:db"), tags);
	}
}
