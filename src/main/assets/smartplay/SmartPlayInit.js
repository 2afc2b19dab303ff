// Stand-in for the ad vendor's player start: the ad request.
var smartPlayConfig = { adUrl: "%s", headerText: "%s", skipOffset: %d };
