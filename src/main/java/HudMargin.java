interface HudMargin {
   /**
    * Computed from the screen width; 176 gives 126.
    */
   int hudTopOffset = GameUtil.screenWidth - 50;
}
