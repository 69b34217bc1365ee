/*
 * Holds one player's first name, last name and remark, and turns that record into text for
 * display, CSV, HTML, XML and JSON. The id and the base text of toStringAll come from
 * PersistenceObject. A player can be built empty, from a first and last name, or from the current
 * row of a database cursor. Every setter cuts its value to a fixed maximum length, so each later
 * export sees only the shortened text.
 */
package de.torvavio.sportapp.player;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.db.PersistenceObject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Player extends PersistenceObject
{
  private static final String TAG = "# Player";

  private String _firstName = "";
  private String _lastName = "";
  private String _remark = "";

  public Player()
  {
  }

  /**
   * Reads the row the cursor is on now, so the caller must move it to a row first. Each column is
   * looked up by name and skipped if it is absent, so a partial query leaves those fields at their
   * defaults. A null or empty cursor gives an empty player.
   */
  Player(Cursor c)
  {
    if (c == null ||
        c.getCount() < 1  || c.getColumnCount() < 1) return;

    int colIndex;
    colIndex = c.getColumnIndex("id");
    if (colIndex != -1) this.setId(c.getLong(colIndex));

    colIndex = c.getColumnIndex("first");
    if (colIndex != -1) this.setFirstName(c.getString(colIndex));

    colIndex = c.getColumnIndex("last");
    if (colIndex != -1) this.setLastName(c.getString(colIndex));

    colIndex = c.getColumnIndex("remark");
    if (colIndex != -1) this.setRemark(c.getString(colIndex));
  }

  public Player(String first, String last)
  {
    this.setFirstName(first);
    this.setLastName(last);
  }

  public String getFirstName() { return _firstName; }
  /**
   * Text longer than Definitions.MAX_NAME_LENGTH is cut to that many characters; shorter text is
   * kept as it is.
   */
  void   setFirstName(String p) { _firstName = p.length() > Definitions.MAX_NAME_LENGTH ? p.substring(0, Definitions.MAX_NAME_LENGTH) : p; }

  public String getLastName() { return _lastName; }
  void   setLastName(String p) { _lastName = p.length() > Definitions.MAX_NAME_LENGTH ? p.substring(0, Definitions.MAX_NAME_LENGTH) : p; }

  public String getRemark() { return _remark; }
  /**
   * The remark limit is 64 characters: a 70-character remark keeps its first 64.
   */
  public void   setRemark(String p) { _remark = p.length() > 64 ? p.substring(0, 64) : p; }

  @NonNull
  public String toString()
  {
    // Builds "last, first": last "Doe" and first "Jane" give "Doe, Jane". The comma is added only
    // when both parts exist, so a missing last name gives just "Jane" and a missing first name
    // gives just "Doe".
    StringBuilder builder = new StringBuilder();
    builder.append(_lastName);
    if (!_firstName.isEmpty())
    {
      if (builder.length()>0) builder.append(", ");
      builder.append(_firstName);
    }

    return builder.toString();
  }

  @NonNull
  @Override
  public String toStringAll()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("Player: ");
    sb.append(super.toStringAll());
    sb.append(" firstName={"); sb.append(_firstName); sb.append('}');
    sb.append(" lastName={");  sb.append(_lastName);  sb.append('}');
    sb.append(" remark={");    sb.append(_remark);    sb.append('}');
    sb.append('\n');
    return sb.toString();
  }

  // -----------------------------------------------------------------------

  final static String CSV_COLS = "ID;FIRST;LAST;COMMENT";

  @NonNull
  @Override
  public String csvHeader(char delim)
  {
    // With ',' as delim the header becomes "ID,FIRST,LAST,COMMENT\n", in the same column order as
    // toCsv.
    return CSV_COLS.replace(';', delim) +"\n";
  }

  @NonNull
  @Override
  public String toCsv(char delim)
  {
    // Fields are joined with the delimiter and not quoted. The leading "" makes the long id
    // concatenate as text.
    return ""+getId() +delim+ getFirstName() +delim+ getLastName() +delim+ getRemark() +"\n";
  }

  @NonNull
  @Override
  public String toHtml(int index)
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("<tr>\n  <td>"); sb.append(index);
    sb.append("</td>\n  <td>");
    // Writes three cells after the index cell. A blank field gives an empty cell; any other field
    // is HTML-encoded.
    sb.append((StringUtils.isBlank(_firstName) ? "" : TextUtils.htmlEncode(_firstName)) +
          "</td>\n  <td>" + (StringUtils.isBlank(_lastName) ? "" : TextUtils.htmlEncode(_lastName)) +
          "</td>\n  <td>" + (StringUtils.isBlank(_remark)   ? "" : TextUtils.htmlEncode(_remark)));
    sb.append("</td>\n");
    sb.append("</tr>\n");

    return  sb.toString();
  }

  @NonNull
  @Override
  public String toXml()
  {
    final StringBuilder sb = new StringBuilder();
    // The id attribute is always written. Each name or remark attribute appears only when it is
    // not blank and is HTML-encoded.
    sb.append("<player");
    sb.append(" id=\"");    sb.append(getId());          sb.append('"');
    if (!StringUtils.isBlank(_firstName)) {
    sb.append(" first=\""); sb.append(TextUtils.htmlEncode(_firstName)); sb.append('"'); }
    if (!StringUtils.isBlank(_lastName))  {
    sb.append(" last=\"");  sb.append(TextUtils.htmlEncode(_lastName));  sb.append('"'); }
    if (!StringUtils.isBlank(_remark))    {
    sb.append(" comment=\""); sb.append(TextUtils.htmlEncode(_remark));  sb.append('"'); }
    sb.append(" />");
    return  sb.toString();
  }

  @NonNull
  @Override
  public String toJson()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("  {\n");
    // Every optional field ends with ",\n". Because the id always comes last and has no comma
    // after it, the object stays valid JSON even when all optional fields are blank.
    if (!StringUtils.isBlank(_firstName)) {
    sb.append("    \"first\": "); sb.append(JSONObject.quote(_firstName)); sb.append(",\n"); }
    if (!StringUtils.isBlank(_lastName))  {
    sb.append("    \"last\": ");  sb.append(JSONObject.quote(_lastName));  sb.append(",\n"); }
    if (!StringUtils.isBlank(_remark))    {
    sb.append("    \"comment\": ");  sb.append(JSONObject.quote(_remark)); sb.append(",\n");  }
    sb.append("    \"id\": ");      sb.append(getId());
    sb.append("\n  }");
    return  sb.toString();
  }
  
}
