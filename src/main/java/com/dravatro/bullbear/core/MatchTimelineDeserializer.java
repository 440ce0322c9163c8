/*
 * Gson deserializer that builds a MatchTimeline from an object with an integer "matchId" and an
 * "events" array. Each array element becomes an EventBean through a fresh default Gson, so
 * adapters registered on the calling Gson are not used for events.
 */
package com.dravatro.bullbear.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dravatro.bullbear.model.MatchTimeline;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MatchTimelineDeserializer implements JsonDeserializer<MatchTimeline> {
    @Override public MatchTimeline deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        MatchTimeline matchTimeline = new MatchTimeline();
        JsonObject matchTimelineJSON = json.getAsJsonObject();

        // A missing "matchId" makes get return null and this line throw.
        matchTimeline.setMatchId(matchTimelineJSON.get("matchId").getAsInt());

        // A missing "events" member yields null and the loop below throws; a non-array member
        // fails the cast.
        JsonArray eventsJSON = matchTimelineJSON.getAsJsonArray("events");
        List<MatchTimeline.EventBean> eventList = new ArrayList<>();
        for (JsonElement elem : eventsJSON) {
            MatchTimeline.EventBean event = new Gson().fromJson(elem, MatchTimeline.EventBean.class);
            eventList.add(event);
        }
        matchTimeline.setEvents(eventList);

        return matchTimeline;
    }
}
