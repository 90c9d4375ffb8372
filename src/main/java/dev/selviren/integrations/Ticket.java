/*
 * Jackson target holding an issue's id and key, ignoring every other field in the JSON.
 */
package dev.selviren.integrations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket {
  public String id;
  public String key;
}
