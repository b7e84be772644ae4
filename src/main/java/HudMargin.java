/**
 * Width of a marker bar spanning the screen less 50 pixels.
 */
interface HudMargin {
   int markerBarWidth = GameUtil.screenWidth - 50;
}
