package com.zenradex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's code playground (Playground/*) actions: codes kept in memory, each owned by the
 * account that saved it. GetCodes lists the signed-in user's codes, newest change first; GetCode
 * opens any code by id or public id; SaveCode (signed in) creates with id 0, else changes only the
 * fields it is sent of the caller's own code; DeleteCode removes one. CompileCode runs only the
 * "web" language, whose output is the page it is sent; any other gets an unsuccessful result.
 */
class PlaygroundActions implements StandInServer.Actions {
    /** Fault bit of an action the user may not take (another user's or an unknown code). */
    private static final int NOT_ALLOWED = 256;

    private final StandInServer server;
    private final Map<Integer, Code> codes = new LinkedHashMap<>();
    private int nextCodeId = 1;

    PlaygroundActions(StandInServer server) {
        this.server = server;
    }

    private static class Code {
        int id;
        String publicId = UUID.randomUUID().toString().substring(0, 8);
        int userId;
        String name = "";
        String language = "";
        String sourceCode = "";
        String cssCode = "";
        String jsCode = "";
        long createdDate = System.currentTimeMillis();
        long modifiedDate = createdDate;
    }

    @Override
    public JsonObject run(String action, StandInServer.Session session, JsonObject params) throws StandInServer.Fault {
        JsonObject result = new JsonObject();
        switch (action) {
            case "Playground/GetCodes":
                result.add("codes", getCodes(session, params));
                return result;
            case "Playground/GetCode":
                Code found = null;
                String publicId = StandInServer.string(params, "publicId");
                for (Code code : codes.values())
                    if (publicId != null ? publicId.equals(code.publicId) : code.id == (int) StandInServer.number(params, "id"))
                        found = code;
                if (found == null)
                    throw new StandInServer.Fault(NOT_ALLOWED);
                result.add("code", json(found));
                return result;
            case "Playground/SaveCode":
                result.add("code", json(save(server.requireUser(session), params)));
                return result;
            case "Playground/DeleteCode":
                codes.remove(own(server.requireUser(session), params).id);
                return result;
            case "Playground/CompileCode":
                if ("web".equals(StandInServer.string(params, "language"))) {
                    String code = StandInServer.string(params, "code");
                    result.addProperty("output", code == null ? "" : code);
                    return result;
                }
                JsonObject error = new JsonObject();
                error.addProperty("fault", NOT_ALLOWED);
                error.addProperty("message", "This server cannot run " + StandInServer.string(params, "language") + " code.");
                result.add("error", error);
                return result;
            default:
                return null;
        }
    }

    /** A page of the signed-in user's codes in a language; none when signed out. */
    private JsonArray getCodes(StandInServer.Session session, JsonObject params) {
        List<Code> mine = new ArrayList<>();
        String language = StandInServer.string(params, "language");
        for (Code code : codes.values())
            if (session.account != null && code.userId == session.account.id
                    && (language == null || language.equals(code.language)))
                mine.add(code);
        Collections.sort(mine, new Comparator<Code>() {
            @Override
            public int compare(Code a, Code b) {
                return Long.compare(b.modifiedDate, a.modifiedDate);
            }
        });
        int index = Math.max(0, (int) StandInServer.number(params, "index"));
        int count = params.has("count") ? (int) StandInServer.number(params, "count") : mine.size();
        JsonArray page = new JsonArray();
        for (int i = index; i < mine.size() && i < index + count; i++)
            page.add(json(mine.get(i)));
        return page;
    }

    private Code save(StandInServer.Account account, JsonObject params) throws StandInServer.Fault {
        Code code;
        if ((int) StandInServer.number(params, "id") == 0) {
            code = new Code();
            code.id = nextCodeId++;
            code.userId = account.id;
            codes.put(code.id, code);
        } else {
            code = own(account, params);
        }
        if (params.has("name"))
            code.name = text(params, "name");
        if (params.has("language"))
            code.language = text(params, "language");
        if (params.has("code"))
            code.sourceCode = text(params, "code");
        if (params.has("csscode"))
            code.cssCode = text(params, "csscode");
        if (params.has("jscode"))
            code.jsCode = text(params, "jscode");
        code.modifiedDate = Math.max(System.currentTimeMillis(), code.modifiedDate + 1);
        return code;
    }

    /** The caller's own code of the id sent: fault NOT_ALLOWED for another user's or none. */
    private Code own(StandInServer.Account account, JsonObject params) throws StandInServer.Fault {
        Code code = codes.get((int) StandInServer.number(params, "id"));
        if (code == null || code.userId != account.id)
            throw new StandInServer.Fault(NOT_ALLOWED);
        return code;
    }

    private static String text(JsonObject params, String key) {
        String value = StandInServer.string(params, key);
        return value == null ? "" : value;
    }

    private static JsonObject json(Code code) {
        JsonObject json = new JsonObject();
        json.addProperty("id", code.id);
        json.addProperty("publicID", code.publicId);
        json.addProperty("userID", code.userId);
        json.addProperty("name", code.name);
        json.addProperty("language", code.language);
        json.addProperty("sourceCode", code.sourceCode);
        json.addProperty("cssCode", code.cssCode);
        json.addProperty("jsCode", code.jsCode);
        json.addProperty("createdDate", code.createdDate);
        json.addProperty("modifiedDate", code.modifiedDate);
        return json;
    }
}
