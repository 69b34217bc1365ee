package de.torvavio.sportapp;

/**
 * Werte, die programmweit verfügbar sind.
 */
public class Definitions {

  public static final boolean CLEAR_ALL_TABLES = false;
  public static final boolean CLEAR_PREFERENCES = false;
  public static final String ENCODING = "iso-8859-1";
  public static final int LIMIT = 8;
  public static final int MAX_NAME_LENGTH = 64;
  public static final int MAX_NOF_GAMES_PER_MATCH = 5;
  public static final int MAX_NOF_PLAYERS_PER_TEAM = 4;
  public static final int MAX_NUMBER_OF_COURTS = 8;
  public static final int MAX_NUMBER_OF_GROUPS = 8;
  public static final int MAX_NUMBER_OF_POINTS = 30;
  public static final int MAX_PLAYERS_PER_GROUP = 16;
  public static final boolean PRO_VERSION = false;
  static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=de.torvavio.sportapp.free";

  /**
   * Verhindert die Instanziierung.
   */
  private Definitions() {
  }

  /**
   * Verbinde Strings.
   *
   * @param s die Werte.
   *
   * @return der zusammengesetzte String.
   */
  public static String makeString(final String... s) {
    final StringBuilder b = new StringBuilder();
    for (final String t : s) {
      b.append(t);
    }
    return b.toString();
  }

  /**
   * Verbinde Strings mit Trennzeichen.
   *
   * @param c die Trennung.
   * @param s die Werte.
   *
   * @return der zusammengesetzte String.
   */
  public static String makeString(final char c, final String... s) {
    final StringBuilder b = new StringBuilder();
    for (final String t : s) {
      b.append(t);
      b.append(c);
    }
    // Drops the separator after the last value, so (' ', "a", "b") gives "a b". At least one value
    // is needed: with none the builder is empty, the index is -1 and deleteCharAt throws.
    b.deleteCharAt(b.length() - 1);
    return b.toString();
  }

  /**
   * Bereichskontrolle.
   *
   * @param value       Eingabewert.
   * @param lowerBound  Untere Grenze.
   * @param higherBound Obere Grenze.
   *
   * @return Wert zwischen den Grenzen.
   */
  public static int range(final int value, final int lowerBound, final int higherBound) {
    // Clamps value into [lowerBound, higherBound], e.g. range(35, 0, 30) is 30 and range(-2, 0, 8)
    // is 0. If lowerBound exceeds higherBound, higherBound always wins.
    return Math.min(Math.max(value, lowerBound), higherBound);
  }
}
