/*
 * Serializable record of one listing note, kept in public fields that start at empty strings,
 * zeros or the -1 sentinels. The JSON constructor fills the fields in a fixed order. toJson writes
 * them back under the same keys, plus a constant "num" of 0. The syncState, tags and source fields
 * are never written to JSON.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable {

  private final String simpleClassName = this.getClass().getSimpleName();

  public String address = "";
  public String title = "";
  public String description = "";

  public String url = "";

  public long timestamp = 0;

  /**
   * An id of "-1" and a syncState of -1 mark a note that has not been read from JSON; a successful
   * read sets syncState to 0.
   */
  public String noteId = "-1";

  public int syncState = -1;

  public boolean createdByMe = false;

  public String listingError = null;

  public boolean promoted = false;

  public int color = android.graphics.Color.RED;

  public int rating = 0;

  public int ratingCount = 0;

  public boolean viewed = false;

  public boolean markedDone = false;

  public String notes = "";

  public ArrayList tags = null;

  public String source = null;

  public Note() {
  }

  /**
   * Reading stops at the first missing or mistyped required key, and that field and every field
   * after it keep their defaults. For example, a missing "color" leaves color red, rating and
   * ratingCount 0, and notes empty.
   */
  public Note(String jsonMessage) {
    try {
      JSONObject jObj = new JSONObject(jsonMessage);

      address = jObj.getString("address");
      title = jObj.getString("title");
      description = jObj.getString("description");
      url = jObj.getString("url");
      timestamp = jObj.getLong("timestamp");
      noteId = jObj.getString("id");
      syncState = 0;
      createdByMe = jObj.getBoolean("createdByMe");
      // The only optional-with-null field is listing_error: when the key is absent this gives
      // null, which isDeleted treats as not deleted.
      listingError = jObj.optString("listing_error", null);
      promoted = jObj.getBoolean("is_promoted");
      color = jObj.getInt("color");
      rating = jObj.getInt("rating");
      ratingCount = jObj.getInt("num_of_ratings");
      viewed = jObj.getBoolean("was_viewed");
      markedDone = jObj.getBoolean("is_marked_done");

      // Unlike the keys above, "notes" may be absent without ending the read.
      if (jObj.has("notes")) {
        notes = jObj.getString("notes");
      }

    } catch (JSONException e) {
      // keep the fields read so far
    }
  }

  public boolean isDeleted() {
    return listingError != null && listingError.equals("deleted");
  }

  /**
   * With a null listingError, org.json's put removes the key, so a note written and then read back
   * still gets null from optString.
   */
  public String toJson() {
    JSONObject jObj = new JSONObject();

    try {
      jObj.put("address", address);
      jObj.put("title", title);
      jObj.put("description", description);
      jObj.put("url", url);
      jObj.put("timestamp", timestamp);
      jObj.put("id", noteId);
      jObj.put("num", 0);
      jObj.put("createdByMe", createdByMe);
      jObj.put("listing_error", listingError);
      jObj.put("is_promoted", promoted);
      jObj.put("color", color);
      jObj.put("rating", rating);
      jObj.put("num_of_ratings", ratingCount);
      jObj.put("was_viewed", viewed);
      jObj.put("is_marked_done", markedDone);
      jObj.put("notes", notes);

    } catch (JSONException e) {
    }

    return jObj.toString();
  }


}
