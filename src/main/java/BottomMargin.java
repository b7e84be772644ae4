interface BottomMargin {
   /**
    * Sits 54 pixels above the bottom edge.
    */
   int hudBottomOffset = GameEngine.screenHeight - 39 - 15;
}
