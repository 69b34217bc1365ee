package de.torvavio.sportapp.sport;

import de.torvavio.sportapp.Definitions;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Any sport: up to four players per team, 1, 3 or 5 games per match, 1 to 30 points per game,
 * and draws are possible.
 */
class OtherSport extends Sport {

    OtherSport() {
        super("Other", Definitions.MAX_NOF_PLAYERS_PER_TEAM,
                Arrays.asList(1, 3, Definitions.MAX_NOF_GAMES_PER_MATCH), 1,
                IntStream.rangeClosed(1, Definitions.MAX_NUMBER_OF_POINTS).boxed().collect(Collectors.toList()),
                Definitions.MAX_NUMBER_OF_POINTS, true);
    }
}
