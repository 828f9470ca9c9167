package de.garvovio.format.sepa.pain00200103;

public class GroupHeaderSEPA {

   public static class GroupHeaderSEPA_C1 {
   }
}
