/*
 * Holds one servlet request and its response, plus an attribute map that starts with the UK locale
 * under the key "locale".
 */
package com.altavan.edbot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebContext {

  private Locale locale = Locale.UK;

  public HttpServletRequest request;
  public HttpServletResponse response;

  private Map<String, Object> attributes;

  public WebContext(HttpServletRequest req, HttpServletResponse res) {
    this.attributes = new HashMap<>();
    this.request = req;
    this.response = res;

    this.attributes.put("locale", locale);
  }

}
