/*
 * Stand-in for the native face detection library that com.qihoo.face360.SZFaceDetect loads as
 * libszface.so (the real one can't be had). It decodes the JPEG or PNG file it is given
 * (through libjpeg and libpng), takes each face-sized patch of skin-coloured pixels as a face
 * and describes it by a 512-value vector made from the patch's pixels. See szface.c.
 */
#ifndef SZFACE_H
#define SZFACE_H

#define SZ_FEAT_LEN 512
#define SZ_MAX_FACES 16

typedef struct {
    int rect[4]; /* left, top, right, bottom in image pixels */
    int age;     /* not estimated: 0 */
    int gender;
    int glass;
    float feat[SZ_FEAT_LEN];
} sz_face;

/* 0 when model_dir is a readable directory, -1 otherwise. */
int sz_init(const char *model_dir);
void sz_destroy(void);
int sz_is_initialized(void);
/* Number of faces written to faces (at most max_faces), or -1 when the file can't be decoded. */
int sz_detect(const char *image_path, sz_face *faces, int max_faces);
/* Similarity of two feature vectors: their cosine, 0 when negative. */
float sz_classify(const float *a, const float *b, int len);

#endif
