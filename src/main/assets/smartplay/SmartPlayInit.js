/* Stand-in for the ad vendor's player start: the ad request (a quoted URL or an object literal). */
var smartPlayConfig = { adUrl: %s, headerText: "%s", skipOffset: %d };
