package com.altatix.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the given bundle and fills numbered placeholders by plain text replacement.
 */
public class StrUtil {
  ResourceBundle res;
  public StrUtil(ResourceBundle _res) {
    this.res = _res;
  }

  /**
   * Returns the key itself when the bundle has no entry for it, so a missing message shows its key
   * instead of failing.
   */
  public String getMessage(String key) {
    try {
      String val = this.res.getString(key);
      return (val != null) ? val : key;
    } catch (MissingResourceException e) {
      return key;
    }
  }

  /**
   * Only the literal text "{0}" is replaced; a null arg is written as "null".
   */
  public String getMessage(String key, String arg) {
    return replace(getMessage(key), "{0}", arg);
  }

  /**
   * "{0}" is replaced first, so a "{1}" inside arg0 is replaced too: "{0}!" with "a{1}" and "b"
   * gives "ab!".
   */
  public String getMessage(String key, String arg0, String arg1) {
    return replace(replace(getMessage(key), "{0}", arg0), "{1}", arg1);
  }

  /**
   * Replaces every non-overlapping occurrence, left to right, and inserted text is not searched
   * again: "aaa" with "aa" replaced by "b" gives "ba".
   */
  public static final String replace(String source, String oldString, String newString) {
    // if source is null, there is noting to be replace. Return.
    // if the oldString is no where to be found, there is nothing to be
    // replace. Return.
    if ((source == null) || (source.indexOf(oldString) == -1)) {
      // The same instance comes back when nothing matches.
      return source;
    }
    char[] sourceArray = source.toCharArray();
    // Sized for the source; the buffer grows when replacements are longer.
    StringBuffer buf = new StringBuffer(sourceArray.length);
    int oldStringIndex;
    int newStringIndex;
    int oldStringLength = oldString.length();
    // while still searching for more occurrences
    for (newStringIndex = 0, oldStringIndex = source.indexOf(oldString, newStringIndex); oldStringIndex != -1; newStringIndex = oldStringIndex + oldStringLength, oldStringIndex = source.indexOf(oldString, newStringIndex)
        ) {
      // Move all the non invariant in one batch to the buffer
      buf.append(sourceArray, newStringIndex, oldStringIndex - newStringIndex);
      // Now move in the invariant - the new string
      buf = buf.append(newString);
    }
    // Move in what has been left
    buf.append(sourceArray, newStringIndex, sourceArray.length - newStringIndex);
    // Convert to string type and return
    return buf.toString();
  }

  /**
   * Same as the string version for a single char: "a.b.c" with '.' replaced by "::" gives
   * "a::b::c".
   */
  public static final String replace(String source, char oldChar, String newString) {
    // if source is null, there is noting to be replace. Return.
    // if the oldChar is no where to be found, there is nothing to be
    // replace. Return.
    if ((source == null) || (source.indexOf(oldChar) == -1)) {
      return source;
    }
    char[] sourceArray = source.toCharArray();
    StringBuffer buf = new StringBuffer(sourceArray.length);
    int oldCharIndex;
    int newStringIndex;
    // while still searching for more occurrences
    for (newStringIndex = 0, oldCharIndex = source.indexOf(oldChar, newStringIndex); oldCharIndex != -1; newStringIndex = oldCharIndex + 1, oldCharIndex = source.indexOf(oldChar, newStringIndex)
        ) {
      // Move all the non invariant in one batch to the buffer
      buf.append(sourceArray, newStringIndex, oldCharIndex - newStringIndex);
      // Now move in the invariant - the new string
      buf = buf.append(newString);
    }
    // Move in what has been left
    buf.append(sourceArray, newStringIndex, sourceArray.length - newStringIndex);
    // Convert to string type and return
    return buf.toString();
  }

  /**
   * Same as the first replace with a one-char replacement: "a--b" with "--" replaced by '+' gives
   * "a+b".
   */
  public static final String replace(String source, String oldString, char newChar) {
    // if source is null, there is noting to be replace. Return.
    // if the oldString is no where to be found, there is nothing to be
    // replace. Return.
    if ((source == null) || (source.indexOf(oldString) == -1)) {
      return source;
    }
    char[] sourceArray = source.toCharArray();
    StringBuffer buf = new StringBuffer(sourceArray.length);
    int oldStringIndex;
    int newStringIndex;
    int oldStringLength = oldString.length();
    // while still searching for more occurrences
    for (newStringIndex = 0, oldStringIndex = source.indexOf(oldString, newStringIndex); oldStringIndex != -1; newStringIndex = oldStringIndex + oldStringLength, oldStringIndex = source.indexOf(oldString, newStringIndex)
        ) {
      // Move all the non invariant in one batch to the buffer
      buf.append(sourceArray, newStringIndex, oldStringIndex - newStringIndex);
      // Now move in the invariant - the new string
      buf = buf.append(newChar);
    }
    // Move in what has been left
    buf.append(sourceArray, newStringIndex, sourceArray.length - newStringIndex);
    // Convert to string type and return
    return buf.toString();
  }

  /**
   * Removes every oldChar: "1,234,567" with ',' gives "1234567".
   */
  public static final String replace(String source, char oldChar) {
    // if source is null, there is nothing to be removed. Return.
    // if the oldChar is no where to be found, there is nothing to be
    // removed. Return.
    if ((source == null) || (source.indexOf(oldChar) == -1)) {
      return source;
    }
    char[] sourceArray = source.toCharArray();
    StringBuffer buf = new StringBuffer(sourceArray.length);
    int oldCharIndex;
    int newStringIndex;
    // while still searching for more occurrences
    for (newStringIndex = 0, oldCharIndex = source.indexOf(oldChar, newStringIndex); oldCharIndex != -1; newStringIndex = oldCharIndex + 1, oldCharIndex = source.indexOf(oldChar, newStringIndex)
        ) {
      // Move everything up to the occurrence in one batch to the buffer, dropping the char itself
      buf.append(sourceArray, newStringIndex, oldCharIndex - newStringIndex);
    }
    // Move in what has been left
    buf.append(sourceArray, newStringIndex, sourceArray.length - newStringIndex);
    // Convert to string type and return
    return buf.toString();
  }
}
