// Corners and edges of a 146x115 panel centred on the screen.
interface LayoutOffsets {
   int panelCenterX = GameUtil.screenWidth >> 1;
   /**
    * Subtraction binds before the shift, so (h - 115) >> 1 centres the panel vertically. A height
    * of 320 gives 102.
    */
   int panelTop = GameUtil.screenHeight - 115 >> 1;
   int panelLeft = GameUtil.screenWidth - 146 >> 1;
   int topLeftY = panelTop;
   /**
    * (w + 146) >> 1 equals the left edge plus 146. A width of 240 gives 193, with the left edge at
    * 47.
    */
   int panelRight = GameUtil.screenWidth + 146 >> 1;
   int topRightY = panelTop;
   int panelBottom = GameUtil.screenHeight + 115 >> 1;
   int bottomLeftX = panelLeft;
   int bottomLeftY = panelBottom;
   int bottomRightX = panelRight;
   int bottomRightY = panelBottom;
   int middleLeftX = panelLeft;
   int panelCenterY = GameUtil.screenHeight >> 1;
   int middleRightX = panelRight;
}
