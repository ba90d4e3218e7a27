/* Stand-in for libwelldweller_game.so, the game module that the runtime loads. The game itself
 * can't be had: this module is empty, so a run shows only that the runtime finds and loads it. */
