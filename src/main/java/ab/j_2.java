package ab;

public final class j_2 {

   public static final void a(r_2<?> t, Throwable e)
   {
       // Passes both arguments unchanged to k_2.a and adds nothing itself.
       k_2.a(t,e);
   }

}
