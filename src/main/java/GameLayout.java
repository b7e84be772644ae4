// Screen-derived layout positions and tuning values in 8.8 fixed point.
interface GameLayout {
   /**
    * The right shift halves the non-negative screen height, so a height of 320 gives 160.
    */
   int halfScreenHeight = GameUtil.screenHeight >> 1;
   /**
    * Each fixed value is its name's number times 256, so 225 * 256 = 57600.
    */
   int fixed225 = 57600;
   int fixed480 = 122880;
   int fixed350 = 89600;
   int fixed60 = 15360;
   int fixed75 = 19200;
   int fixed170 = 43520;
   int fixed80 = 20480;
   int fixed120 = 30720;
   int screenWidth = GameUtil.screenWidth;
   int screenHeight = GameUtil.screenHeight;
   /**
    * (w + 10) / 11 rounds the width up to whole 11-pixel cells before the two extra columns are
    * added. For example, a width of 240 gives 250 / 11 = 22, plus 2 = 24.
    */
   int columnCount = (screenWidth + 10) / 11 + 2;
   /**
    * The rows are rounded up the same way, with four extra. A height of 320 gives 330 / 11 = 30,
    * plus 4 = 34.
    */
   int rowCount = (screenHeight + 10) / 11 + 4;
   int fixed24 = 6144;
   int fixed30 = 7680;
   /**
    * The width less a quarter of itself is three quarters of the width, so 240 gives 240 - 60 =
    * 180.
    */
   int screenWidthQuarterGap = GameUtil.screenWidth - (GameUtil.screenWidth >> 2);
   /**
    * Subtraction binds tighter than the shift, so this halves the leftover quarter and centres a
    * three-quarter-width span. For example, (240 - 180) >> 1 = 30.
    */
   int centerOffsetX = GameUtil.screenWidth - screenWidthQuarterGap >> 1;
   /**
    * The net result sits 11 pixels above the bottom edge.
    */
   int bottomRowY = GameUtil.screenHeight - 16 + 5;
   int comicCursorY = GameUtil.screenWidth - 20;
   /**
    * This is 40 pixels below the vertical middle, so a height of 320 gives 200.
    */
   int centerY = (GameUtil.screenHeight >> 1) + 40;
   int fixed13 = 3328;
   int fixed10 = 2560;
   int fixed17 = 4352;
   int fixed6 = 1536;
   int fixed0 = 0;
   int fixed4 = 1024;
   int fixed1 = 256;
   /**
    * Names with an ordinal suffix hold the same value as their base name. fixed1Third,
    * fixed1Fourth and fixed1Fifth are also 1.0.
    */
   int fixed1Second = 256;
   int fixedMinus1 = -256;
   int fixedMinus1Second = -256;
   int fixed2 = 512;
   int fixed1Third = 256;
   int fixed1Fourth = 256;
   int fixed96 = 24576;
   int fixed58 = 14848;
   int fixed20 = 5120;
   int fixed9 = 2304;
   int fixed1Fifth = 256;
   /**
    * Shifting left by 8 is the same as multiplying by 256, so this matches the literal form used
    * elsewhere.
    */
   int fixed146 = 146 << 8;
   int fixed8 = 2048;
   int fixed9Second = 2304;
   int fixed16 = 4096;
   int fixed150 = 150 << 8;
   int fixed14 = 3584;
   int fixed10Second = 2560;
   int fixed12 = 3072;
   int fixed60Second = 15360;
   int fixed32 = 8192;
   int fixed16Second = 4096;
   /**
    * Negative values keep the same scale: -61 * 256 = -15616.
    */
   int fixedMinus61 = -15616;
   int fixed60Third = 15360;
   int fixed36 = 9216;
   int fixed100 = 25600;
   int fixed800 = 800 << 8;
   int fixed12Second = 3072;
   int fixed220 = 220 << 8;
   int fixed256 = 256 << 8;
   int fixed36Second = 9216;
   int fixed100Second = 25600;
   int fixed183 = 183 << 8;
   int fixed9Third = 2304;
   int fixed25 = 6400;
   int fixed19 = 4864;
   /**
    * -7 * 256 = -1792.
    */
   int fixedMinus7 = -1792;
   int fixed720 = 720 << 8;
   int fixed720Second = 720 << 8;
   int fixed1000 = 1000 << 8;
   int fixed35 = 8960;
   int fixed10Third = 2560;
   int screenWidthHalf = GameUtil.screenWidth / 2;
   int fixed40 = 10240;
   int fixed6Second = 1536;
   int fixed40Second = 10240;
   int fixed12Third = 3072;
   int fixed96Second = 24576;
   int fixed58Second = 14848;
   int fixed73 = 18688;
   int fixed96Third = 24576;
   int fixed19Second = 4864;
   int fixed32Second = 8192;
   int fixed6Third = 1536;
   int fixed6Fourth = 1536;
   int fixed38 = 9728;
   int fixed28 = 7168;
   int fixed40Third = 10240;
   int fixed67 = 17152;
   int fixed250 = 250 << 8;
   int fixed150Second = 150 << 8;
   int fixed75Second = 19200;
   int fixed35Second = 8960;
   int fixed24Second = 6144;
   int fixed20Second = 5120;
   int fixed2Second = 512;
   int fixed20Third = 5120;
   int fixed38Second = 9728;
   int fixed19Third = 4864;
   int fixed24Third = 6144;
   int fixed10Fourth = 2560;
   int fixed60Fourth = 15360;
   int fixed3 = 768;
   int fixed19Fourth = 4864;
   int fixed200 = 200 << 8;
   int fixed150Third = 150 << 8;
   int fixed100Third = 25600;
   int fixed75Third = 19200;
   int fixed10Fifth = 2560;
   int fixed250Second = 250 << 8;
   int fixed25Second = 6400;
   int fixed5 = 1280;
   int fixed200Second = 200 << 8;
   int fixed20Fourth = 5120;
   int fixed60Fifth = 15360;
   int fixed30Second = 7680;
   int fixed700 = 700 << 8;
   int fixed450 = 450 << 8;
   int fixed400 = 400 << 8;
   int fixed200Third = 200 << 8;
   int fixed450Second = 450 << 8;
   int fixed10Sixth = 2560;
   int fixed100Fourth = 25600;
   int fixed50 = 12800;
   int fixed200Fourth = 200 << 8;
   int fixed500 = 500 << 8;
   int fixed10Seventh = 2560;
   int fixed150Fourth = 150 << 8;
   int fixed180 = 180 << 8;
   int fixed250Third = 250 << 8;
   /**
    * Dividing by 2 and shifting right by 1 agree for the non-negative screen width, so
    * midScreenXHalf, midScreenXHalfSecond, midScreenX and midScreenXSecond are all equal.
    */
   int midScreenXHalf = GameUtil.screenWidth / 2;
   int screenWidthMinus60 = GameUtil.screenWidth - 60;
   /**
    * This is three pixels right of the horizontal middle, so a width of 240 gives 123.
    */
   int midScreenXPlus3 = (GameUtil.screenWidth >> 1) + 3;
   int midScreenXHalfSecond = GameUtil.screenWidth / 2;
   int midScreenY = GameUtil.screenHeight / 2;
   int midScreenX = GameUtil.screenWidth >> 1;
   /**
    * midScreenYMinus3 and midScreenYPlus4 bracket the vertical middle, at 157 and 164 for a height
    * of 320.
    */
   int midScreenYMinus3 = GameUtil.screenHeight / 2 - 3;
   int screenWidthMinus40 = GameUtil.screenWidth - 40;
   int midScreenYPlus4 = GameUtil.screenHeight / 2 + 4;
   int screenWidthMinus40Second = GameUtil.screenWidth - 40;
   int midScreenXSecond = GameUtil.screenWidth >> 1;
}
