/*
 * Scrolls wrapped text upward through a fixed window of lines, drawn once per frame. setup wraps
 * and splits the text, setMode picks speed, pause or reset, and scrollAndDraw both advances the
 * scroll and draws the window through the font renderer. Each move shifts the window text by one
 * whole line and then moves it up a few pixels per frame, snapping back to the start Y at each
 * shift.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
  Graphics graphics;
  AnimationSet fontRenderer;
  
  String[] wrappedLines;
  
  StringBuffer windowText;
  int visibleLines;
  int scrollStart;
  int currentLine;
  int framesPerLine;
  
  int frameCounter;
  boolean running;
  
  int stepSize;
  int startY;
  int originX;
  int currentY;
  int textAnchor;
  
  int mode;
  
  public ScrollingText()
  {
    graphics = null;
    fontRenderer = null;
    
    wrappedLines = null;
    
    windowText = null;
    visibleLines = 0;
    scrollStart = 0;
    currentLine = 0;
    framesPerLine = 0;
    
    frameCounter = 0;
    running = true;
    
    stepSize = 0;
    startY = 0;
    originX = 0;
    currentY = 0;
    textAnchor = 0;
    
    mode = 0;
    
    mode = 0;
    frameCounter = 1;
    windowText = new StringBuffer();
    
    visibleLines = 9;
    scrollStart = -visibleLines + 1;
    currentLine = scrollStart;
    
    textAnchor = 17;
  }
  


  public final void setup(Graphics g, AnimationSet renderer, String text, int x, int y, int w, int h)
  {
    if (renderer != null)
    {
      try
      {
        graphics = g;
        fontRenderer = renderer;
        // The text is wrapped at width 124 and then split on the newlines the wrapper inserts.
        wrappedLines = splitLines(fontRenderer.wrapText(text, 124));
        
        int lines = 9;
        int start = -8;
        if ((lines > 0) && (start < lines))
        {
          visibleLines = lines;
          scrollStart = start;
          currentLine = scrollStart;
        }
        
        frameCounter = 1;
        originX = x;
        startY = y;
        currentY = startY;
      }
      catch (Exception e) {}
    }
  }
  


  public final void setMode(int m)
  {
    // Mode 3 and values outside 0 to 5 leave the current mode unchanged.
    switch (m)
    {
    case 3: 
      break;
    case 0: 
    case 1: 
    case 2: 
    case 4: 
    case 5: 
      mode = m;
    }
  }
  
  public final void scrollAndDraw()
  {
    // Modes 4 and 5 stop the scroll. Mode 4 keeps frameCounter and currentY, so the current frame
    // stays frozen. Mode 5 clears the window and rewinds on every call for as long as it is set.
    if (mode != 4) {
      running = true;
    }
    switch (mode)
    {
    case 5: 
      running = false;
      windowText = new StringBuffer();
      currentLine = scrollStart;
      frameCounter = 1;
      currentY = startY;
      break;
    case 4: 
      running = false;
      break;
    case 0: 
    case 1: 
    case 2: 
    case 3: 
      break;
    }
    
    // Timing is reloaded only at the start of a line cycle, so a speed change takes effect at the
    // next line shift. Mode 2, with one frame per line, shifts a whole line on every call without
    // pixel movement.
    if (frameCounter == 1)
    {
      switch (mode)
      {
      case 0: 
        framesPerLine = 4;
        stepSize = 3;
        break;
      case 1: 
        framesPerLine = 12;
        stepSize = 1;
        break;
      case 2: 
        framesPerLine = 1;
        stepSize = 0;
      }
    }
    
    try
    {
      if ((running) && (wrappedLines != null))
      {
        // With framesPerLine 4 and stepSize 3, a line moves up 9 pixels over three frames before the
        // window shifts by one line.
        if (frameCounter >= framesPerLine)
        {
          windowText = new StringBuffer();
          
          if (currentLine < wrappedLines.length)
          {
            // Indices before 0 or past the end become blank rows, so text enters at the bottom and
            // leaves at the top.
            for (int i = currentLine; i < currentLine + visibleLines; i++) {
              if ((i >= 0) && (i < wrappedLines.length)) {
                windowText.append(wrappedLines[i] + "\n");
              } else {
                windowText.append("\n");
              }
            }
            currentLine += 1;
          }
          else if (currentLine >= wrappedLines.length)
          {
            // After the last line, the window keeps its final text, and the following shifts start
            // again from scrollStart.
            currentLine = scrollStart;
          }
          frameCounter = 1;
          currentY = startY;
        }
        else if (frameCounter < framesPerLine)
        {
          frameCounter += 1;
          currentY -= stepSize;
        }
      }
      if (fontRenderer != null) {
        fontRenderer.drawString(graphics, windowText.toString(), originX, currentY, textAnchor);
      }
    } catch (Exception e) {}
  }
  
  public static String[] splitLines(String text) {
    // There is one slot per newline plus one: for "ab\ncd" the array has 2 entries, filled with
    // "ab" and "cd".
    int expectedSize = 1;
    
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        expectedSize++;
      }
    }
    String[] lines = new String[expectedSize];
    int idx = 0;
    int startIdx = 0;
    try {
      while ((startIdx < text.length()) && (idx != expectedSize)) {
        for (int endIdx = startIdx; endIdx <= text.length(); endIdx++) {
          if ((endIdx == text.length()) || (text.charAt(endIdx) == '\n')) {
            lines[idx] = text.substring(startIdx, endIdx);
            startIdx = endIdx + 1;
            idx++;
            break;
          }
        }
      }
    } catch (Exception e) {}
    
    return lines;
  }
}
