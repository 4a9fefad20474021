// Stand-in for the MCS web service's problem (RFC 9457) error answers; not the real service.
package mcsreplacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** An error answer: HTTP status, stable code, title, detail and optional invalid parameters. */
final class McsProblem extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final int status;
    final String code;
    final String title;
    final JsonArray invalidParams = new JsonArray();

    McsProblem(int status, String code, String title, String detail) {
        super(detail);
        this.status = status;
        this.code = code;
        this.title = title;
    }

    static McsProblem authRequired(String detail) {
        return new McsProblem(401, "AUTH_REQUIRED", "Authentication required", detail);
    }

    static McsProblem blueprintNotFound(String id) {
        return new McsProblem(404, "BLUEPRINT_NOT_FOUND", "Blueprint not found", "No blueprint '" + id + "'");
    }

    static McsProblem invalid(String param, String reason) {
        McsProblem p = new McsProblem(400, "INVALID_REQUEST", "Invalid request", param + ": " + reason);
        JsonObject item = new JsonObject();
        item.addProperty("name", param);
        item.addProperty("reason", reason);
        p.invalidParams.add(item);
        return p;
    }

    JsonObject body() {
        JsonObject o = new JsonObject();
        o.addProperty("type", "about:blank");
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("title", title);
        o.addProperty("detail", getMessage());
        if (invalidParams.size() > 0) o.add("invalidParams", invalidParams);
        return o;
    }
}
