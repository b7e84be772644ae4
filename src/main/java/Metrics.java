// Screen positions and tuning values of the menus, HUD and camera, for the 176x208 screen. Each
// value is worked out from the code that reads it; the ones GameScreen reads through GameLayout in
// the first commit live here too, since GameLayout never held them.
interface Metrics {
   /**
    * The area the camera offsets are taken from: the whole screen (240 / 8 = 30 in the comments of
    * GameScreen's static block is the same rule at 240x320).
    */
   int AREA_WIDTH = GameUtil.screenWidth;
   int AREA_HEIGHT = GameUtil.screenHeight;

   /**
    * Title lines are drawn centred on TITLE_Y + 10. The records screen puts its second heading at
    * TITLE_Y + 10 + 42 - 2 and its third at 121, each 17 above a row of stars (71 and 138, 67
    * apart), so TITLE_Y + 50 = 54; the help screen's title (TITLE_Y + 50) then sits above the
    * page title at 64.
    */
   int TITLE_Y = 4;
   int PAUSE_TITLE_Y = 20;
   /** Menu lists are centred on MENU_Y + (MENU_HEIGHT >> 1), the middle of the screen. */
   int MENU_Y = 40;
   int MENU_HEIGHT = 128;
   /** Right-anchored "n/m" counter of the level select. */
   int COUNTER_X = GameUtil.screenWidth - 10;
   /** The hint arrow on the right side mirrors the literal 35 used on the left. */
   int hintX = GameUtil.screenWidth - 35;
   int labelX = GameUtil.screenWidth >> 1;
   /** Centre of the row of five stars on the result screen. */
   int starsCenterX = GameUtil.screenWidth >> 1;
   /** Centre line of the confirmation dialog. */
   int dialogCenterY = GameUtil.screenHeight >> 1;
   /** Where the menu frame animation is drawn. */
   int cursorX = GameUtil.screenWidth >> 1;
   int cursorY = GameUtil.screenHeight >> 1;
   /** Width of the dialog panel (its highlight bar is 20 narrower, 26..152). */
   int pageWidthLimit = 146;
   /** Width of the scrolling menu-text clip that starts at x = 11. */
   int panelLimit = GameUtil.screenWidth - 22;
   /** Wrap widths of the stats name, the comic description and the help text. */
   int statNameWidth = 146;
   int menuTextWidth = 146;
   int cineTextWidth = 146;
   int cineTextX = GameUtil.screenWidth >> 1;

   /** Level select and achievements list: the menu frame is drawn at the screen centre. */
   int STAGE_CURSOR_X = GameUtil.screenWidth >> 1;
   int STAGE_CURSOR_Y = GameUtil.screenHeight >> 1;
   int TALLY_CURSOR_X = GameUtil.screenWidth >> 1;
   int TALLY_CURSOR_Y = GameUtil.screenHeight >> 1;
   int TALLY_TEXT_WIDTH = 146;
   /** Credits scroll speed, 8.8 pixels per 1024 ms (20 pixels a second). */
   int SCROLL_SPEED = 20 << 8;
   /** x of the yes/no options of the confirmation dialog. */
   int dialogOptionX = GameUtil.screenWidth >> 1;
   /** x of the blinking "!" warning at the bottom of the HUD. */
   int indicatorX = GameUtil.screenWidth >> 1;

   /** Loading bar, centred above the bottom edge. */
   int BAR_WIDTH = 120;
   int BAR_X = GameUtil.screenWidth - BAR_WIDTH >> 1;
   int BAR_Y = GameUtil.screenHeight - 30;
   /** Second logo, drawn centred horizontally. */
   int LOGO_Y = GameUtil.screenHeight >> 1;
   /** Level preview frame, at the left edge. */
   int PREVIEW_FRAME_X = 0;

   /**
    * Camera (8.8 fixed point). The target sits CAMERA_OFFSET_Y above the player and drops by
    * CAMERA_FALL_OFFSET_Y during a long fall; CAMERA_LEAD_X* keep the view ahead of the player.
    * Speeds are 8.8 pixels per 1024 ms, as Actor.moveTowards reads them.
    */
   int CAMERA_OFFSET_Y = 30 << 8;
   int CAMERA_FALL_OFFSET_Y = 60 << 8;
   int CAMERA_LEAD_X = 40 << 8;
   int CAMERA_LEAD_X_ALT = 50 << 8;
   int CAMERA_LEAD_X_TIMED = 60 << 8;
   int CAMERA_SPEED = 250 << 8;
   int CAMERA_SPEED_FAST = 500 << 8;
   int CAMERA_SPEED_TIMED = 400 << 8;
}
