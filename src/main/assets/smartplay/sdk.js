// Stand-in for the ad vendor's player script: it plays nothing.
