package com.brivavel.util;

import com.brivavel.analytics.ParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parameterised string class.
 *
 * The input string should already be correctly URL-encoded.
 */
public class StringTemplate {

  /**
   * A StringToken can be VAR, URLVAR or PLAIN, where VAR and URLVAR start with
   * '${', and '$[', and end with '}', and ']' respectively. PLAIN starts at the
   * beginning of the string, and extends up to the next VAR or URLVAR.
   */
  static class Token {
    TokenType type;
    String text;

    static enum TokenType {
      PLAIN("", ""), VAR("${", "}"), URLVAR("$[", "]");

      String start;
      String end;

      TokenType(String start, String end) {
        this.start = start;
        this.end = end;
      }
    };

    Token(TokenType type, String text) {
      this.type = type;
      this.text = text;
    }

    public String templateText() {
      return type.start + text + type.end;
    }

    /**
     * PLAIN text is returned verbatim and VAR values are inserted unencoded; only URLVAR values
     * pass through URLEncoder with the given charset.
     */
    public String compose(Map<String, String> varMap, String charset) {
      if (type == TokenType.PLAIN)
        return text;
      // Only a missing key throws; a key that is present is passed to Utils.toString whatever its
      // value.
      if (!varMap.containsKey(text))
        throw new IllegalArgumentException("Variable '" + text + "' not found.");
      String value = Utils.toString(varMap.get(text));
      if (type == TokenType.URLVAR) {
        try {
          value = URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
      }
      return value;
    }
  }

  /**
   * Creates a template object by parsing the string.
   *
   * @return the parsed template.
   */
  public static StringTemplate parse(final String templateDef) {
    if (templateDef == null)
      return null;
    // Leading and trailing whitespace is dropped, so toString() returns the trimmed definition.
    String s = templateDef.trim();
    List<Token> tokens = new ArrayList<Token>();
    Pair<Token, Integer> next = null;
    // Every token consumes at least one character, so the loop always ends. For example,
    // "a/${x}/$[y]" gives PLAIN "a/", VAR "x", PLAIN "/" and URLVAR "y".
    while ((next = nextToken(s)) != null) {
      tokens.add(next.getKey());
      s = s.substring(next.getValue());
    }
    return new StringTemplate(tokens);
  }

  private static Pair<Token, Integer> nextToken(String s) {
    // An empty remainder ends parsing, so a blank definition yields a template with no tokens that
    // composes to "".
    if (s == null || s.isEmpty())
      return null;
    int minStartIndex = s.length();
    for (Token.TokenType type : Token.TokenType.values()) {
      if (type == Token.TokenType.PLAIN)
        continue;
      int i = s.indexOf(type.start);
      if (i == 0) {
        // The first end marker in the string closes the token, so there is no nesting. For
        // example, "${a${b}}" gives VAR "a${b" followed by PLAIN "}".
        int ev = s.indexOf(type.end);
        if (ev < 0) throw new ParseException("Mismatched token found " + type.start + " but not " + type.end + ": '" + s
            + "'");
        String text = s.substring(type.start.length(), ev);
        int nextIndex = ev + type.end.length();
        return new Pair<Token, Integer>(new Token(type, text), nextIndex);
      } else if (i > 0) {
        // Tracks the nearest marker of either kind, so plain text stops where the next variable
        // starts.
        minStartIndex = Math.min(minStartIndex, i);
      }
    }
    // No VAR token found, so return next PLAIN upto next VAR token
    return new Pair<Token, Integer>(new Token(Token.TokenType.PLAIN, s.substring(0, minStartIndex)),
        minStartIndex);
  }

  private final String templateDef;
  private final List<Token> tokens;

  /**
   * The definition is rebuilt from the tokens rather than kept from the input.
   */
  private StringTemplate(List<Token> tokens) {
    super();
    this.tokens = tokens;
    StringBuilder sb = new StringBuilder();
    for (Token token : tokens)
      sb.append(token.templateText());
    this.templateDef = sb.toString();
  }

  /**
   * Fills the variables, and @return the result string.
   *
   * @throws IllegalArgumentException if a variable is not found in the map.
   *
   * @return The URL formed from the variable map.
   */
  public String compose(Map varMap) {
    return composeURLEncoded(varMap, "UTF-8");
  }

  /**
   * Fills the variables, and @return the result string, with URLVAR variable
   * values encoded with the specified charset.
   *
   * @see URLEncoder
   *
   * @throws IllegalArgumentException if a variable is not found in the map.
   *
   * @return The URL formed from the variable map.
   */
  public String composeURLEncoded(Map varMap, String charset) {
    StringBuilder sb = new StringBuilder();
    for (Token token : tokens)
      sb.append(token.compose(varMap, charset));
    return sb.toString();
  }

  @Override
  public String toString() {
    return templateDef;
  }

}
