// Stand-in for Glide's builder under the name this app's code uses; no registry serves it. It
// holds only the decode format option, which Glide starts at its default.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
