/*
 * Plain data holder for a saved code item: numeric and public ids, name, language, the main source
 * text with separate CSS and JS text, creation and modification dates, and the owning user's id.
 * No constructor is declared, and the name is the only field with a public setter, so any other
 * value stays at its default unless set some other way.
 */
package com.zenradex.core.models;

import java.util.Date;

public class Code {

    private int id;
    private String publicId;
    private String name;
    private String language;
    private String sourceCode;
    private String cssCode;
    private String jsCode;
    private Date createdDate;
    private Date modifiedDate;
    private int userId;

    public int getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getCssCode() {
        return cssCode;
    }

    public String getJsCode() {
        return jsCode;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }
}
