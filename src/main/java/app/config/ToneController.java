/*
 * Plays short audible cues on the system stream at full volume. setLevel beeps when the level
 * reaches 4 or falls from it, and beepForLevel gives a level-banded beep at most about once a
 * second. Both methods write lastLevel, so calling one changes what the other sees.
 */
package app.config;

import android.media.ToneGenerator;

public final class ToneController {
   public boolean toneEnabled;
   public int lastLevel = 0;
   public long lastToneTime = 0L;
   public final ToneGenerator toneGenerator = new ToneGenerator(1, 100);

   /**
    * Any running tone is stopped first. A rise from below 4 to exactly 4 plays one tone for 2 s,
    * and a fall from 4 plays another. lastLevel is updated even while tones are disabled.
    */
   public final void setLevel(int level) {
      this.toneGenerator.stopTone();
      if(this.toneEnabled) {
         int previous = this.lastLevel;
         ToneGenerator generator = this.toneGenerator;
         if(previous < 4 && level == 4) {
            generator.startTone(25, 2000);
         } else if(previous == 4 && level < 4) {
            generator.startTone(36, 2000);
         }
      }

      this.lastLevel = level;
   }

   public final void beepForLevel(int level) {
      long now = System.currentTimeMillis();
      // A beep plays only if more than 990 ms have passed since the last one, so 900 ms tones do
      // not overlap. For example, level 100 plays tone 44, and levels above 500 silence it.
      if(now - this.lastToneTime > 990L) {
         this.lastToneTime = now;
         ToneGenerator generator = this.toneGenerator;
         if(level <= 30) {
            generator.startTone(25, 900);
         } else if(level <= 250) {
            generator.startTone(44, 900);
         } else if(level <= 500) {
            generator.startTone(41, 900);
         } else if(level > 500) {
            generator.stopTone();
         }

         this.lastLevel = level;
      }

   }
}
