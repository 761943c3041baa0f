// Stand-in for Glide's module interface under the name this app's code uses; no registry serves
// it. Glide calls a(builder) while it builds itself, so a module can change the builder's options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
