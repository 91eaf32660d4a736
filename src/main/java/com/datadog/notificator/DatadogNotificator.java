package com.datadog.notificator;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatadogNotificator {
	
	 /**
	  * The API key is appended directly after "api_key=", so it must already be URL-safe.
	  */
	 public static final String URL_METRIC = "https://app.datadoghq.com/api/v1/series?api_key=";
	 public static final String URL_EVENT = "https://app.datadoghq.com/api/v1/events?api_key=";	
	 
	 private String key;
	 private String host;
	 private Logger logger = LoggerFactory.getLogger(DatadogNotificator.class);
	 private boolean noop = false;
	 /**
	  * This queue is not synchronized, so concurrent publishes in noop mode need external locking.
	  */
	 private LinkedList<String> noopQueue = new LinkedList<String>();
	 
	 public enum ReporType {METRIC,EVENT}
	 public enum AlertType {
		 WARNING("Warning"),
		 SUCCESS("Success"),
		 INFO("Info"); 
		 private final String type;
		 private AlertType(String type){ 
			 this.type = type;
		 }
		 public String getType(){
			 return this.type;
		 }
	 }
	 
	 public enum MetricType {
		 gauge,counter
	 }
	 public enum Priority {
		 NORMAL("normal"),
		 LOW("low"); 
		 private final String priority;
		 private Priority(String priority){ 
			 this.priority = priority;
		 }
		 public String getType(){
			 return this.priority;
		 }
	 }
	 
	 
	public DatadogNotificator(String key,String host){
		this.host = host;
		this.key = key;
	}
	
	/**
	 * Builds the points field of a metric as a single [time, value] pair.
	 * The format is :
	 * [["1234567","100"]]
	 * The time is the epoch time in seconds.
	 * 
	 * @param value
	 * @param time
	 */
	public static String[][] createPoint(String value,String time){
		//If no time window was provided, use the current one
		if (time == null)
			time = Long.toString(System.currentTimeMillis()/1000); //millis to seconds
		// A single time/value row, e.g. time "1700000000" and value "42" give
		// [["1700000000","42"]].
		String[][] points = { {time, value } };
		return points;
	}
	
	/**
	 * priority and alertType must not be null, because getType is called on both. The API key is
	 * sent as a query parameter on the event URL.
	 */
	public void sendEvent(String title,String text,Priority priority,List<String> tags, AlertType alertType,String agKey){
		
		DataDogEvent ddEvent = new DataDogEvent();
		ddEvent.setTitle(title);
		ddEvent.setText(text);
		ddEvent.setPriority(priority.getType());
		ddEvent.setTags(tags);
		ddEvent.setAggregation_key(agKey);
		ddEvent.setAlert_type(alertType.getType());
		Gson gson = new Gson();
		String base = URL_EVENT+key;
		
		// Warnings are always logged at info level. Other alert types serialize the event for the
		// log only when trace is enabled, which avoids the extra toJson call.
		if (alertType == AlertType.WARNING)
			logger.info("Publishing event json : " + gson.toJson(ddEvent));
		else if (logger.isTraceEnabled())
			logger.trace("Publishing event json : " + gson.toJson(ddEvent));
		publishMsg(gson.toJson(ddEvent), base);
		
	}
	
	/**
	 * Publishes a metric to DataDog. The DatadogMetric object
	 * contains the appropriate fields that will be used to create the JSON payload
	 * using Gson (Google JSON library)
	 * 
	 * @param metrics
	 */
	public void sendMetric(ArrayList<DatadogMetric> metrics) {
			// Gson serializes this wrapper as {"series":[...]}, using the private field names of
			// each DatadogMetric: metric, points, type, host and tags.
			DatadogMetric.DataDogSeries series = new DatadogMetric.DataDogSeries(metrics);
			Gson gson = new Gson();			
			String base = URL_METRIC+key;
			String json = gson.toJson(series);
			if (logger.isTraceEnabled())
				logger.trace("Publishing metrics json: " + json);
			publishMsg(json, base);
	}
	
	/**
	 * Method used to send both metrics and events to the datadog API.
	 * 
	 * Format of url : https://app.datadoghq.com/api/v1/series?api_key=" + API_KEY
	 * 
	 * @param params
	 * @param base
	 */
	private void publishMsg(String params,String base ){

		// In noop mode nothing goes over the network. Each JSON body is appended to noopQueue,
		// which is never drained here and so grows without bound while noop stays set.
		if (noop) {
			noopQueue.add(params);
			logger.info("NOOP - Queued: " +  params);
			return;
		}
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(base).openConnection();            
	        //un HttpURLConnection, podemos utilizarlas tanto para leer como escribir
	        urlConn.setDoInput(true);     
	        urlConn.setDoOutput(true);   
	        //especificamos el método post a nuestra conexión
	        urlConn.setRequestMethod("POST");
	        //no utilizaremos memoria caché 
	        urlConn.setUseCaches (false);                     
	        urlConn.setRequestProperty("Content-type", "application/json") ;
	        byte[] body = params.getBytes(StandardCharsets.UTF_8);
	        // The length is the UTF-8 byte count, not params.length(). Non-ASCII text encodes to
	        // more bytes than chars, e.g. "é" is 1 char but 2 bytes.
	        urlConn.setRequestProperty("Content-Length", Integer.toString(body.length)); //calculamos la longitud del contenido
	        //hacemos la conexión y escribimos el contenido con el objeto DataOutputStream
	        urlConn.connect();           
	        DataOutputStream  wr= new DataOutputStream (urlConn.getOutputStream());
	        wr.write(body);
	        wr.flush();
	        wr.close();
	        //Recibimos la respuesta del servidor
	        String respuesta = "";
	        String linea;
	        // The response is read fully before disconnecting and is used only for trace logging.
	        BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	        while ((linea = rd.readLine())!= null) {
	        	respuesta += linea;
	        }
	        rd.close();
			if (logger.isTraceEnabled())
				logger.trace("Response: " + respuesta);
		} 
		catch(Exception ex){
			logger.error("Error posting to datadog API",ex);
			
		}
		finally{
			// urlConn stays null if the URL or openConnection fails, so disconnect is guarded.
			if (urlConn!=null){
				urlConn.disconnect();
			}
		}
		
	}
	
	
	public String getHost() {
		return host;
	}
	
	
	public boolean isNoop() {
		return noop;
	}


	public void setNoop(boolean noop) {
		this.noop = noop;
	}


	public LinkedList<String> getNoopQueue() {
		return noopQueue;
	}


	public static class DatadogMetric {
		private String metric;
		private String[][] points;
		/**
		 * Defaults to gauge when setType is never called.
		 */
		private MetricType type = MetricType.gauge;
		private String host;
		private List<String> tags;
		public String getMetric() {
			return metric;
		}
		public void setMetric(String metric) {
			this.metric = metric;
		}
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public MetricType getType() {
			return type;
		}
		public void setType(MetricType type) {
			this.type = type;
		}
		public List<String> getTags() {
			return tags;
		}
		// Only the first tag is kept
		public void setTags(List<String> tags) {
			// The metric keeps a copy holding the first tag; the caller's list is left as it was.
			// A null list or one with a single tag is stored as given.
			if (tags!=null && tags.size() > 1){
				tags = new ArrayList<String>(tags.subList(0, 1));
			}
			this.tags = tags;
		}
		public void setPoints(String[][]points) {
			this.points = points;
		}
		/**
		 *  This inner class is for JSON Serialization
		 */
		public static class DataDogSeries {
			public DataDogSeries(ArrayList<DatadogMetric> series) {
				this.series = series;
			}
			private ArrayList<DatadogMetric> series;

			public ArrayList<DatadogMetric> getSeries() {
				return series;
			}

			public void setSeries(ArrayList<DatadogMetric> series) {
				this.series = series;
			}
			
		}
	}
	
	public static class DataDogEvent {
		private String title;
		private String text;
		private String priority;
		private List<String> tags;
		private String aggregation_key;
		/**
		 * Filled from AlertType.getType(), so the value is one of these three capitalized strings.
		 */
		private String alert_type; // Warning - Success - Info
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getPriority() {
			return priority;
		}
		public void setPriority(String priority) {
			this.priority = priority;
		}
		public String getAlert_type() {
			return alert_type;
		}
		public void setAlert_type(String alert_type) {
			this.alert_type = alert_type;
		}
		public List<String> getTags() {
			return tags;
		}
		public void setTags(List<String> tags) {
			this.tags = tags;
		}
		public String getAggregation_key() {
			return aggregation_key;
		}
		public void setAggregation_key(String aggregation_key) {
			this.aggregation_key = aggregation_key;
		}
		
	}
	

}
