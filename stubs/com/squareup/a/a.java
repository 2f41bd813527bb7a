// Stand-in for an outside library class that no package serves: only the shared instance that MivorioApplication reads.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
