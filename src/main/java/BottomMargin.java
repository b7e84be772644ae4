interface BottomMargin {
   /**
    * Sits 54 pixels above the bottom edge.
    */
   int hudBottomOffset = GameUtil.screenHeight - 39 - 15;
}
