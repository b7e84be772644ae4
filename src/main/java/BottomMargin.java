/**
 * Derives a caption baseline 54 pixels above the screen's bottom edge.
 */
interface BottomMargin {
   int captionY = GameUtil.screenHeight - 39 - 15;
}
