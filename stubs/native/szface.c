/*
 * Stand-in for the native face detection library that com.qihoo.face360.SZFaceDetect loads as
 * libszface.so. Plain rules, no trained model:
 *  - the image (JPEG or PNG, told apart by their first bytes) is averaged onto a grid of at most
 *    160 cells on its long side;
 *  - a cell is skin when its YCbCr chroma lies in 77..127 (Cb) and 133..173 (Cr);
 *  - each 4-connected patch of skin cells that is large enough (1/400 of the grid, 12 cells at
 *    least), about face-shaped (height/width 0.6..2.5) and filled (40% of its box) is a face;
 *  - a face's feature is its box resampled to 16x16 luma and 16x16 Cr values; the cells inside
 *    the oval that fits the box are made zero-mean per channel, the corners outside it are 0, and
 *    the whole is scaled to unit length; glass is 1 when more than 35% of the eye band (rows
 *    4..7 of that grid, inside the oval) is darker than half the face's mean luma; gender is 1
 *    when the mean Cr is at least 150.
 */
#include "szface.h"

#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include <jpeglib.h>
#include <png.h>

typedef struct {
    int w, h;
    unsigned char *rgb;
} sz_image;

static int initialized = 0;

int sz_init(const char *model_dir) {
    struct stat st;
    initialized = model_dir != NULL && stat(model_dir, &st) == 0 && S_ISDIR(st.st_mode);
    return initialized ? 0 : -1;
}

void sz_destroy(void) {
    initialized = 0;
}

int sz_is_initialized(void) {
    return initialized;
}

struct jpeg_error_jump {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void jpeg_error_exit_jump(j_common_ptr cinfo) {
    longjmp(((struct jpeg_error_jump *) cinfo->err)->jump, 1);
}

static int load_jpeg(FILE *f, sz_image *img) {
    struct jpeg_decompress_struct cinfo;
    struct jpeg_error_jump err;
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_error_exit_jump;
    img->rgb = NULL;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(img->rgb);
        img->rgb = NULL;
        return -1;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, f);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);
    img->w = cinfo.output_width;
    img->h = cinfo.output_height;
    img->rgb = malloc((size_t) img->w * img->h * 3);
    if (img->rgb == NULL) {
        jpeg_destroy_decompress(&cinfo);
        return -1;
    }
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = img->rgb + (size_t) cinfo.output_scanline * img->w * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    return 0;
}

static int load_png(const char *path, sz_image *img) {
    png_image png;
    memset(&png, 0, sizeof png);
    png.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_file(&png, path)) {
        return -1;
    }
    png.format = PNG_FORMAT_RGB;
    img->w = png.width;
    img->h = png.height;
    img->rgb = malloc(PNG_IMAGE_SIZE(png));
    if (img->rgb == NULL || !png_image_finish_read(&png, NULL, img->rgb, 0, NULL)) {
        png_image_free(&png);
        free(img->rgb);
        img->rgb = NULL;
        return -1;
    }
    return 0;
}

static int load_image(const char *path, sz_image *img) {
    unsigned char magic[4] = {0};
    int rc = -1;
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    if (fread(magic, 1, 4, f) == 4) {
        rewind(f);
        if (magic[0] == 0xFF && magic[1] == 0xD8) {
            rc = load_jpeg(f, img);
        } else if (magic[0] == 0x89 && magic[1] == 'P' && magic[2] == 'N' && magic[3] == 'G') {
            rc = load_png(path, img);
        }
    }
    fclose(f);
    return rc;
}

static void to_ycc(const float *rgb, float *y, float *cb, float *cr) {
    *y = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
    *cb = 128.0f - 0.168736f * rgb[0] - 0.331264f * rgb[1] + 0.5f * rgb[2];
    *cr = 128.0f + 0.5f * rgb[0] - 0.418688f * rgb[1] - 0.081312f * rgb[2];
}

/* Mean colour of the image pixels in [x0,x1) x [y0,y1). */
static void mean_rgb(const sz_image *img, int x0, int y0, int x1, int y1, float out[3]) {
    double sum[3] = {0, 0, 0};
    long n = 0;
    if (x1 <= x0) x1 = x0 + 1;
    if (y1 <= y0) y1 = y0 + 1;
    if (x1 > img->w) x1 = img->w;
    if (y1 > img->h) y1 = img->h;
    for (int y = y0; y < y1; y++) {
        const unsigned char *p = img->rgb + ((size_t) y * img->w + x0) * 3;
        for (int x = x0; x < x1; x++, p += 3) {
            sum[0] += p[0];
            sum[1] += p[1];
            sum[2] += p[2];
            n++;
        }
    }
    for (int c = 0; c < 3; c++) {
        out[c] = n ? (float) (sum[c] / n) : 0;
    }
}

/* Cells of the 16x16 grid inside the oval that fits it: the face without the corners of its box. */
static int in_oval(int gx, int gy, int n) {
    float u = (gx + 0.5f) / n - 0.5f, v = (gy + 0.5f) / n - 0.5f;
    return 4 * (u * u + v * v) <= 1.0f;
}

static void describe(const sz_image *img, sz_face *face) {
    const int n = 16;
    float luma[256], red[256];
    float bw = (face->rect[2] - face->rect[0]) / (float) n;
    float bh = (face->rect[3] - face->rect[1]) / (float) n;
    double lsum = 0, rsum = 0, norm = 0;
    int inside = 0;
    for (int gy = 0; gy < n; gy++) {
        for (int gx = 0; gx < n; gx++) {
            float rgb[3], y, cb, cr;
            int x0 = face->rect[0] + (int) (gx * bw), y0 = face->rect[1] + (int) (gy * bh);
            mean_rgb(img, x0, y0, face->rect[0] + (int) ((gx + 1) * bw), face->rect[1] + (int) ((gy + 1) * bh), rgb);
            to_ycc(rgb, &y, &cb, &cr);
            luma[gy * n + gx] = y;
            red[gy * n + gx] = cr;
            if (in_oval(gx, gy, n)) {
                lsum += y;
                rsum += cr;
                inside++;
            }
        }
    }
    float lmean = (float) (lsum / inside), rmean = (float) (rsum / inside);
    int dark = 0, band = 0;
    for (int i = 4 * n; i < 8 * n; i++) {
        if (!in_oval(i % n, i / n, n)) continue;
        band++;
        if (luma[i] < lmean / 2) dark++;
    }
    face->glass = dark * 100 > 35 * band;
    face->gender = rmean >= 150;
    face->age = 0;
    for (int i = 0; i < 256; i++) {
        int in = in_oval(i % n, i / n, n);
        face->feat[i] = in ? luma[i] - lmean : 0;
        face->feat[256 + i] = in ? red[i] - rmean : 0;
    }
    for (int i = 0; i < SZ_FEAT_LEN; i++) norm += (double) face->feat[i] * face->feat[i];
    norm = sqrt(norm);
    for (int i = 0; i < SZ_FEAT_LEN; i++) face->feat[i] = norm > 0 ? (float) (face->feat[i] / norm) : 0;
}

typedef struct {
    int area, minx, miny, maxx, maxy;
} blob;

static int by_area_desc(const void *a, const void *b) {
    return ((const blob *) b)->area - ((const blob *) a)->area;
}

int sz_detect(const char *image_path, sz_face *faces, int max_faces) {
    sz_image img;
    if (load_image(image_path, &img) != 0) {
        return -1;
    }
    int longest = img.w > img.h ? img.w : img.h;
    int s = (longest + 159) / 160;
    if (s < 1) s = 1;
    int gw = img.w / s, gh = img.h / s;
    if (gw < 1 || gh < 1) {
        free(img.rgb);
        return 0;
    }
    unsigned char *skin = calloc((size_t) gw * gh, 1);
    int *stack = malloc(sizeof(int) * (size_t) gw * gh);
    blob *blobs = malloc(sizeof(blob) * (size_t) gw * gh);
    int nblobs = 0;
    for (int gy = 0; gy < gh; gy++) {
        for (int gx = 0; gx < gw; gx++) {
            float rgb[3], y, cb, cr;
            mean_rgb(&img, gx * s, gy * s, (gx + 1) * s, (gy + 1) * s, rgb);
            to_ycc(rgb, &y, &cb, &cr);
            skin[gy * gw + gx] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
        }
    }
    int min_area = gw * gh / 400;
    if (min_area < 12) min_area = 12;
    for (int start = 0; start < gw * gh; start++) {
        if (skin[start] != 1) continue;
        blob b = {0, gw, gh, -1, -1};
        int top = 0;
        stack[top++] = start;
        skin[start] = 2;
        while (top > 0) {
            int c = stack[--top], cx = c % gw, cy = c / gw;
            b.area++;
            if (cx < b.minx) b.minx = cx;
            if (cx > b.maxx) b.maxx = cx;
            if (cy < b.miny) b.miny = cy;
            if (cy > b.maxy) b.maxy = cy;
            int next[4] = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && skin[next[k]] == 1) {
                    skin[next[k]] = 2;
                    stack[top++] = next[k];
                }
            }
        }
        int bw = b.maxx - b.minx + 1, bh = b.maxy - b.miny + 1;
        float ratio = bh / (float) bw;
        if (b.area >= min_area && ratio >= 0.6f && ratio <= 2.5f && b.area * 10 >= bw * bh * 4) {
            blobs[nblobs++] = b;
        }
    }
    qsort(blobs, nblobs, sizeof(blob), by_area_desc);
    int count = nblobs < max_faces ? nblobs : max_faces;
    for (int i = 0; i < count; i++) {
        sz_face *f = &faces[i];
        f->rect[0] = blobs[i].minx * s;
        f->rect[1] = blobs[i].miny * s;
        f->rect[2] = (blobs[i].maxx + 1) * s;
        f->rect[3] = (blobs[i].maxy + 1) * s;
        describe(&img, f);
    }
    free(blobs);
    free(stack);
    free(skin);
    free(img.rgb);
    return count;
}

float sz_classify(const float *a, const float *b, int len) {
    double dot = 0, na = 0, nb = 0;
    for (int i = 0; i < len; i++) {
        dot += (double) a[i] * b[i];
        na += (double) a[i] * a[i];
        nb += (double) b[i] * b[i];
    }
    if (na <= 0 || nb <= 0) return 0;
    double cos = dot / (sqrt(na) * sqrt(nb));
    return cos > 0 ? (float) cos : 0;
}
