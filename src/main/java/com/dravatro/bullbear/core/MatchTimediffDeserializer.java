/*
 * Gson deserializer that turns a top-level JSON array into a MatchTimediff. Its events list holds
 * one EventBean per array element, in array order, and an empty array gives an empty list. Each
 * element is mapped by a fresh default Gson, so adapters registered on the calling Gson do not
 * apply to the elements.
 */
package com.dravatro.bullbear.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dravatro.bullbear.model.MatchTimediff;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MatchTimediffDeserializer implements JsonDeserializer<MatchTimediff> {
    @Override public MatchTimediff deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            MatchTimediff matchTimediff = new MatchTimediff();
            // Gson throws if the element is not a JSON array.
            JsonArray eventsJSON = json.getAsJsonArray();
            if (!eventsJSON.isJsonNull()) {
                List<MatchTimediff.EventBean> eventList = new ArrayList<>();
                for (JsonElement elem : eventsJSON) {
                    MatchTimediff.EventBean event = new Gson().fromJson(elem, MatchTimediff.EventBean.class);
                    eventList.add(event);
                }
                matchTimediff.setEvents(eventList);
            }

        return matchTimediff;
    }
}
