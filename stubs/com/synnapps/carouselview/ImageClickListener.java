// Stand-in for CarouselView (not served by any registry): told which page was tapped.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
