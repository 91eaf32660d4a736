/*
 * Builds one metric with no type and one counter metric, posts both in a single call, then posts
 * one info event. Both metrics take the host held by the notificator.
 */
import com.datadog.notificator.DatadogNotificator;
import com.datadog.notificator.DatadogNotificator.DatadogMetric;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends two metrics and one event with the API key given as the only argument.
 */
public class Example {

	public static void main(String[] args) {
		DatadogNotificator notificator = new DatadogNotificator(args[0], "example-host");

		DatadogMetric requests = new DatadogMetric();
		requests.setMetric("example.requests");
		// A null time stamps the point with the current epoch seconds.
		requests.setPoints(DatadogNotificator.createPoint("42", null));
		requests.setHost(notificator.getHost());
		requests.setTags(Arrays.asList("env:dev"));

		DatadogMetric errors = new DatadogMetric();
		errors.setMetric("example.errors");
		// Only this metric sets a type; the other keeps the default.
		errors.setType(DatadogNotificator.MetricType.counter);
		errors.setPoints(DatadogNotificator.createPoint("3", null));
		errors.setHost(notificator.getHost());

		notificator.sendMetric(new ArrayList<DatadogMetric>(Arrays.asList(requests, errors)));
		notificator.sendEvent("Example deploy", "The example ran", DatadogNotificator.Priority.NORMAL,
				Arrays.asList("env:dev"), DatadogNotificator.AlertType.INFO, "example");
	}
}
