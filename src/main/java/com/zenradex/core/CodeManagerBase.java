/*
 * Holds the editor text for one playground code, keyed by type: "" for the main source, plus "css"
 * and "js". It keeps two maps: the last loaded or saved text, and the text as currently edited. A
 * subclass first calls one of the initialize methods to point the manager at a sample, a public
 * id, a numeric id or inline default code. load and save then exchange text with the web service
 * and reset the saved map from the response. For the "web" language, compile sends one merged HTML
 * document, cached in webCode and cleared by every text change.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.Code;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.CompileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CodeManagerBase {
    public static final String COMMENT_REGEX = "//.*$";
    /**
     * A '#' directly after a quote character does not start a comment, and $ with MULTILINE ends
     * the match at each line end.
     */
    public static final String PYTHON_COMMENT_REGEX = "(?<!['\"])#.*$";
    /**
     * The reluctant .*? stops at the first closing marker, and it only spans lines when compiled
     * with DOTALL, as getCommentPatterns does.
     */
    public static final String MULTILINE_COMMENT_REGEX = "/\\*.*?\\*/";

    /**
     * Callers waiting on the single in-flight load request, run in the order they registered.
     */
    private List<Response.Listener<CodeResult>> loadCallbacks;
    private Map<String, String> currentCode;
    private Map<String, String> savedCode;
    /**
     * Cached result of mergeWeb; null means it must be rebuilt.
     */
    private String webCode;

    private String publicId;
    private int codeId;
    private int userId;
    private int sampleId;
    private String language;
    private String name;
    private boolean isLoading;
    private boolean isLoaded;
    private boolean isDefaultCode;

    private WebService webService;

    protected CodeManagerBase(WebService webService) {
        this.webService = webService;
        currentCode = new HashMap<>();
        savedCode = new HashMap<>();
        loadCallbacks = new ArrayList<>();
    }

    public int getCodeId() {
        return codeId;
    }

    public int getSampleId() {
        return sampleId;
    }

    public void setInitialCode(String code) {
        setInitialCode("", code);
    }

    /**
     * Puts the same text in both maps, so this type shows no change until edited; null removes the
     * type from both.
     */
    public void setInitialCode(String type, String code) {
        if (code == null) {
            savedCode.remove(type);
            currentCode.remove(type);
        } else {
            // Tabs become four spaces only here, not in setCurrentCode.
            code = code.replace("\t", "    ");
            savedCode.put(type, code);
            currentCode.put(type, code);
        }
        // The merged web document depends on this text, so the cache is dropped.
        webCode = null;
    }

    public String getLanguage() {
        return language;
    }

    public String getSavedCode() {
        return getSavedCode("");
    }

    public String getSavedCode(String type) {
        return savedCode.get(type);
    }

    public String getCurrentCode() {
        return getCurrentCode("");
    }

    public String getCurrentCode(String type) {
        return currentCode.get(type);
    }

    public void setCurrentCode(String code) {
        setCurrentCode("", code);
    }

    /**
     * Only the current map changes, so hasChanges reports a difference from the saved text.
     */
    public void setCurrentCode(String type, String code) {
        if (code == null)
            this.currentCode.remove(type);
        else
            this.currentCode.put(type, code);
        webCode = null;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * When already loaded, the callback gets a new empty CodeResult with no request. While a
     * request is in flight, later calls only queue their callback, so one request serves them all.
     */
    public void load(Response.Listener<CodeResult> callback) {
        if (isLoaded) {
            if (callback != null)
                callback.onResponse(new CodeResult());
            return;
        }
        if (callback != null)
        loadCallbacks.add(callback);
        if (isLoading)
            return;
        isLoading = true;
        String path = "Playground/GetCode";
        ParamMap params = ParamMap.create();
        // Precedence: public id, then a positive code id, otherwise the sample endpoint with
        // sampleId.
        if (publicId != null) {
            params.put("publicId", publicId);
        } else if (codeId > 0) {
            params.put("id", codeId);
        } else {
            path = "Playground/GetCodeSample";
            params.put("id", sampleId);
        }

        webService.request(CodeResult.class, path, params, new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                // On failure no state changes and isLoaded stays false, so a later load sends a
                // new request; queued callbacks still receive the failed response.
                if (response.isSuccessful()) {
                    Code code = response.getCode();
                    setInitialCode(code.getSourceCode());
                    setInitialCode("css", code.getCssCode());
                    setInitialCode("js", code.getJsCode());
                    name = code.getName();
                    userId = code.getUserId();
                    publicId = code.getPublicId();
                    isLoaded = true;
                }
                // Callbacks run from the front of the list, and isLoading stays true until all
                // have run.
                while (!loadCallbacks.isEmpty()) {
                    loadCallbacks.get(0).onResponse(response);
                    loadCallbacks.remove(0);
                }
                isLoading = false;
            }
        });
    }

    /**
     * False before loading. A type present in only one map, or with different text, counts as a
     * change: saved {""} and current {"", "css"} gives true.
     */
    public boolean hasChanges() {
        if (!isLoaded) {
            return false;
        }

        List<String> types = new ArrayList<>();
        types.addAll(savedCode.keySet());
        types.addAll(currentCode.keySet());

        for (String type : types) {
            if (!currentCode.containsKey(type) || !savedCode.containsKey(type) ||
                    !currentCode.get(type).equals(savedCode.get(type)))
                return true;
        }
        return false;
    }

    /**
     * callback is required, since it is invoked without a null check. Each current type is sent as
     * its key plus "code": "" gives "code" and "css" gives "csscode".
     */
    public void save(final Response.Listener<CodeResult> callback) {
        ParamMap params = ParamMap.create()
                .add("id", codeId)
                .add("name", name)
                .add("language", language);

        for (Map.Entry<String, String> e : currentCode.entrySet()) {
            params.put(e.getKey() + "code", e.getValue());
        }

        webService.request(CodeResult.class, "Playground/SaveCode", params, new Response.Listener<CodeResult>() {

            @Override
            public void onResponse(CodeResult response) {
                // Ids are taken from the server reply, and both maps are reset to the returned
                // text.
                if (response.isSuccessful()) {
                    Code code = response.getCode();
                    codeId = code.getId();
                    userId = code.getUserId();
                    publicId = code.getPublicId();
                    setInitialCode(code.getSourceCode());
                    setInitialCode("css", code.getCssCode());
                    setInitialCode("js", code.getJsCode());
                }
                callback.onResponse(response);
            }
        });
    }

    /**
     * The loaded state is kept only when this sample is the one already loaded.
     */
    protected void initializeSample(String language, int sampleId) {
        this.language = language;
        this.isLoaded = isLoaded && this.sampleId == sampleId;
        this.sampleId = sampleId;
        // An earlier code's ids would take precedence over the sample in load
        if (!isLoaded) {
            this.publicId = null;
            this.codeId = 0;
        }
    }

    /**
     * Default code is marked loaded without a request. A null css or js argument leaves any
     * existing entry for that type in place.
     */
    protected void initialize(String language, String code, String cssCode, String jsCode) {
        this.language = language;
        setInitialCode(code);
        if (cssCode != null)
            setInitialCode("css", cssCode);
        if (jsCode != null)
            setInitialCode("js", jsCode);
        this.isDefaultCode = true;
        this.isLoaded = true;
    }

    /**
     * The loaded state is kept only for the same public id. codeId is left as is, since a public
     * id wins in load anyway.
     */
    protected void initialize(String language, String publicId) {
        this.language = language;
        this.isLoaded = isLoaded && this.publicId != null && this.publicId.equals(publicId);
        this.publicId = publicId;
    }

    protected void initialize(String language, int codeId) {
        this.language = language;
        this.isLoaded = isLoaded && this.codeId == codeId;
        this.codeId = codeId;
        // A public id from an earlier code would take precedence in load
        if (!isLoaded)
            this.publicId = null;
    }

    public void compile(Response.Listener<CompileResult> callback) {
        compile(null, callback);
    }

    /**
     * language must already be set by an initialize method, because it is compared here. input may
     * be null.
     */
    public void compile(String input, Response.Listener<CompileResult> callback) {
        String code;
        if (getLanguage().equals("web"))
            code = getWebCode();
        else
            code = getCurrentCode();

        webService.request(CompileResult.class, "Playground/CompileCode", ParamMap.create()
                .add("language", language)
                .add("code", code)
                .add("input", input), callback);
    }

    /**
     * Missing parts count as empty strings, so mergeWeb always gets non-null text.
     */
    public String getWebCode() {
        if (webCode != null)
            return webCode;

        String code = getCurrentCode();
        String style = getCurrentCode("css");
        String script = getCurrentCode("js");

        if (code == null)
            code = "";

        if (style == null)
            style = "";

        if (script == null)
            script = "";

        webCode = mergeWeb(code, style, script);
        return webCode;
    }

    /**
     * Inserts the style and script just before "</head>". Without a head, "<head></head>" is added
     * after "<html>", and the code is first wrapped in <html> if that tag is absent. For
     * "<p>hi</p>" the code becomes "<html><p>hi</p></html>"; index 0 plus 6 inserts the head at 6,
     * and plus 6 again points at "</head>", 12.
     */
    private String mergeWeb(String code, String style, String script) {
        int index = code.indexOf("</head>");
        if (index == -1) {
            index = code.indexOf("<html>");
            if (index == -1) {
                code = "<html>" + code + "</html>";
                index = 0;
            }
            index += 6;
            code = code.substring(0, index) + "<head></head>" + code.substring(index);
            index += 6;
        }
        return code.substring(0, index) + "<style id=\"style-from-editor\">" + style + "</style>" +
                "<script id=\"script-from-editor\">" + script + "</script>" + code.substring(index);
    }

    /**
     * Comments are stripped first, so an input call inside a comment is ignored.
     */
    public boolean isInputRequired() {
        Pattern inputPattern = getInputPattern();
        if (inputPattern == null)
            return false;

        String code = getCurrentCode();
        for (Pattern commentPattern : getCommentPatterns()) {
            code = commentPattern.matcher(code).replaceAll("");
        }
        Matcher matcher = inputPattern.matcher(code);
        return matcher.find();
    }

    /**
     * Returning null makes isInputRequired report false.
     */
    public abstract Pattern getInputPattern();

    /**
     * Python gets only '#' comments and CSS only block comments. Every other language removes
     * block comments first and then "//" line comments.
     */
    public List<Pattern> getCommentPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        switch (getLanguage()) {
            case "py":
                patterns.add(Pattern.compile(PYTHON_COMMENT_REGEX, Pattern.MULTILINE));
                break;
            case "css":
                patterns.add(Pattern.compile(MULTILINE_COMMENT_REGEX, Pattern.MULTILINE | Pattern.DOTALL));
                break;
            default:
                patterns.add(Pattern.compile(MULTILINE_COMMENT_REGEX, Pattern.MULTILINE | Pattern.DOTALL));
                patterns.add(Pattern.compile(COMMENT_REGEX, Pattern.MULTILINE));
        }
        return patterns;
    }

    public boolean isDefaultCode() {
        return isDefaultCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Clears all ids but keeps the text and loaded state, so the next save sends id 0.
     */
    public void setAsNewCode() {
        codeId = 0;
        userId = 0;
        sampleId = 0;
        publicId = null;
    }

    public String getPublicId() {
        return publicId;
    }
}
