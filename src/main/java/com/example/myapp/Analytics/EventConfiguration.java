package com.example.myapp.Analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracking event configuration: the event definitions by event id. Read by AnalyticsService
 * from JSON; keys without a matching property are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventConfiguration {

	private final HashMap<String, EventDefinition> eventDefinitions = new HashMap<>();

	@JsonProperty("events")
	public HashMap<String, EventDefinition> getEventDefinitions() {
		return eventDefinitions;
	}

	/**
	 * As in MarketingMessageContent: each definition gets its map key as its id, null entries are
	 * dropped.
	 */
	@JsonProperty("events")
	public void setEventDefinitions(Map<String, EventDefinition> eventsMap) {
		eventDefinitions.clear();
		if (eventsMap != null) {
			for (Map.Entry<String, EventDefinition> entry : eventsMap.entrySet()) {
				if (entry.getValue() != null) {
					entry.getValue().setId(entry.getKey());
					eventDefinitions.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
