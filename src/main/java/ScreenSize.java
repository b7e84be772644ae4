/**
 * Copies the screen width and height into interface constants.
 */
interface ScreenSize {
   int screenWidthConst = GameUtil.screenWidth;
   int screenHeightConst = GameUtil.screenHeight;
}
