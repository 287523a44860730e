/*
 * libIP3: the pixel work of pelravel.realhdrcamera.AdvancedHDR, a contrast-limited local
 * histogram equalisation of luminance on ARGB pixels.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static int toByte(float value)
{
	return value <= 0 ? 0 : value >= 255 ? 255 : (int) (value + 0.5f);
}

/* The two tiles whose centres lie around pos, and the weight of the second; clamped at the edges. */
static void locate(int pos, int size, int tiles, int *first, int *second, float *weight)
{
	float g = (pos + 0.5f) * tiles / size - 0.5f;
	if (g < 0)
		g = 0;
	if (g > tiles - 1)
		g = tiles - 1;
	*first = (int) g;
	*second = *first + 1 < tiles ? *first + 1 : *first;
	*weight = g - *first;
}

JNIEXPORT void JNICALL Java_pelravel_realhdrcamera_AdvancedHDR_process(JNIEnv *env, jclass cls, jintArray array,
		jint width, jint height, jfloat divNumber, jfloat histClipping, jfloat contrast, jfloat postColorizingFactor)
{
	int n = 2 + (int) lroundf(8 * divNumber);
	int nx = n < width ? n : width;
	int ny = n < height ? n : height;
	float *lum = malloc(sizeof(float) * width * height);
	float *maps = malloc(sizeof(float) * 256 * nx * ny);
	jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);

	if (lum != NULL && maps != NULL && pixels != NULL) {
		float clipFactor = 1 + 15 * (1 - histClipping);
		float saturation = 2 * postColorizingFactor;
		int x, y, tx, ty, b;

		for (int i = 0; i < width * height; i++) {
			jint c = pixels[i];
			lum[i] = 0.299f * ((c >> 16) & 255) + 0.587f * ((c >> 8) & 255) + 0.114f * (c & 255);
		}

		/* each tile's clipped histogram, its excess spread evenly, summed into a mapping */
		for (ty = 0; ty < ny; ty++) {
			for (tx = 0; tx < nx; tx++) {
				int x0 = tx * width / nx, x1 = (tx + 1) * width / nx;
				int y0 = ty * height / ny, y1 = (ty + 1) * height / ny;
				int count = (x1 - x0) * (y1 - y0);
				float hist[256] = { 0 };
				float *map = maps + 256 * (ty * nx + tx);
				float limit = count / 256.0f * clipFactor, excess = 0, sum = 0;

				for (y = y0; y < y1; y++)
					for (x = x0; x < x1; x++)
						hist[toByte(lum[y * width + x])]++;
				for (b = 0; b < 256; b++) {
					if (hist[b] > limit) {
						excess += hist[b] - limit;
						hist[b] = limit;
					}
				}
				for (b = 0; b < 256; b++) {
					sum += hist[b] + excess / 256;
					map[b] = sum * 255 / count;
				}
			}
		}

		for (y = 0; y < height; y++) {
			int ty0, ty1;
			float wy;
			locate(y, height, ny, &ty0, &ty1, &wy);
			for (x = 0; x < width; x++) {
				int tx0, tx1;
				float wx;
				locate(x, width, nx, &tx0, &tx1, &wx);

				jint c = pixels[y * width + x];
				float l = lum[y * width + x];
				b = toByte(l);
				float top = (1 - wx) * maps[256 * (ty0 * nx + tx0) + b] + wx * maps[256 * (ty0 * nx + tx1) + b];
				float bottom = (1 - wx) * maps[256 * (ty1 * nx + tx0) + b] + wx * maps[256 * (ty1 * nx + tx1) + b];
				float equalised = (1 - wy) * top + wy * bottom;
				float l2 = l + contrast * (equalised - l);
				int rgb = 0;

				for (int shift = 16; shift >= 0; shift -= 8) {
					float channel = (c >> shift) & 255;
					float value = l > 0 ? l2 + (channel * l2 / l - l2) * saturation : l2;
					rgb |= toByte(value) << shift;
				}
				pixels[y * width + x] = (c & 0xff000000) | rgb;
			}
		}
	}

	if (pixels != NULL)
		(*env)->ReleaseIntArrayElements(env, array, pixels, 0);
	free(maps);
	free(lum);
}
