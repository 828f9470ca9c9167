package de.garvovio.format.cfonb120;

import java.io.IOException;

/**
 * Gets the records of a CFONB120 file from {@link CFONB120Parser}, in the order of the file.
 */
public interface CFONB120Listener {

   void handleBlock01(CFONB120Block01 block) throws IOException;

   void handleBlock04(CFONB120Block04 block) throws IOException;

   void handleBlock05(CFONB120Block05 block) throws IOException;

   void handleBlock07(CFONB120Block07 block) throws IOException;

   void handleBlock08(CFONB120Block08 block) throws IOException;

   void handleBlock09(CFONB120Block09 block) throws IOException;
}
