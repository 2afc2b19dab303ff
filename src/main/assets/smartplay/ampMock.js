/* Stand-in for the ad vendor's AMP mock: the player size. */
var ampSize = { width: %d, height: %d };
