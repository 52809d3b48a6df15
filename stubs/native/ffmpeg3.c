/*
 * libffmpeg3.so: a stand-in for the camera SDK's absent native FFmpeg wrapper (the natives of
 * com.torsavio.cloud.AVCodec.FFMpeg), because that library cannot be had. It hands on to Debian's
 * libavformat, libavcodec and libswscale.
 *
 * A source made from "" is live: jniPutStreamRawData appends to a byte FIFO, and a thread of the
 * source reads it through a custom AVIOContext (blocking until bytes come), probes the stream and
 * queues the demuxed packets. A source made from a URL is opened and probed at once; its packets
 * are read on demand, paced to their timestamps. jniGetStreamInfo gives UTF-8 JSON (null until
 * probed):
 *   {"vstream":{"codec":"h264","index":0,"width":320,"height":240,"frame_count":N,
 *               "base_num":R,"base_den":D},
 *    "astream":{"codec":"aac","index":1,"samplerate":8000,"channels":1,"bits":16}}
 * with frame_count*base_den/base_num the duration in ms (R/D: frames per ms); "astream" only with
 * an audio stream. jniReadPacket hands out the source's current packet (owned by the source, valid
 * until the next jniReadPacket); jniDecodePacket decodes it to 32-bit pixels, halving the size
 * until it fits the buffer, in the byte order FFMpegDecoder's Bitmap (ARGB_8888,
 * copyPixelsFromBuffer) takes: B,G,R,A under Robolectric's native graphics on this little-endian
 * host; an Android device takes R,G,B,A (build with -DPIXEL_FORMAT=AV_PIX_FMT_RGBA).
 * Handles are pointers (> 0); 0 and short arrays are refused.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/bprint.h>
#include <libavutil/fifo.h>
#include <libavutil/time.h>
#include "com_torsavio_cloud_AVCodec_FFMpeg.h"

#define FN(m) Java_com_torsavio_cloud_AVCodec_00024FFMpeg_##m
#ifndef PIXEL_FORMAT
#define PIXEL_FORMAT AV_PIX_FMT_BGRA
#endif

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    int live, stop, ended, thread;
    pthread_t th;
    AVFifo *bytes, *pkts;                   /* live: pushed bytes, demuxed AVPacket* */
    const AVInputFormat *ifmt;              /* live: found by probing the first bytes */
    AVFormatContext *fmt;
    AVIOContext *pb;                        /* live: reads the FIFO */
    int vidx, aidx;
    char info[512];                         /* JSON, "" until probed */
    int seen;                               /* the JSON has been handed out */
    AVCodecParameters *vpar;
    AVPacket *cur, *pend;
    AVRational rate;                        /* video frames per second */
    int64_t t0, next;                       /* file pacing: wall clock of time 0, time of a packet without one */
    AVCodecContext *dec;
    char force[32];
    AVFrame *frm;
    struct SwsContext *sws;
} Src;

/* Records the streams and the JSON; caller holds s->mu (live) or owns s (file). */
static void probed(Src *s)
{
    s->vidx = av_find_best_stream(s->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    s->aidx = av_find_best_stream(s->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (s->vidx < 0) { s->vidx = -1; return; }
    AVStream *v = s->fmt->streams[s->vidx];
    if (v->codecpar->width <= 0 || v->codecpar->height <= 0) return;
    if (!s->vpar) s->vpar = avcodec_parameters_alloc();
    avcodec_parameters_copy(s->vpar, v->codecpar);
    AVRational r = v->avg_frame_rate.num > 0 ? v->avg_frame_rate : v->r_frame_rate;
    if (r.num <= 0 || r.den <= 0) r = (AVRational){ 25, 1 };
    s->rate = r;
    int64_t n = v->nb_frames;
    if (n <= 0 && s->fmt->duration > 0) n = s->fmt->duration * r.num / ((int64_t)r.den * AV_TIME_BASE);
    int k = snprintf(s->info, sizeof s->info,
        "{\"vstream\":{\"codec\":\"%s\",\"index\":%d,\"width\":%d,\"height\":%d,\"frame_count\":%lld,"
        "\"base_num\":%d,\"base_den\":%d}", avcodec_get_name(v->codecpar->codec_id), s->vidx,
        v->codecpar->width, v->codecpar->height, (long long)(s->live ? 0 : n), r.num, r.den * 1000);
    if (s->aidx >= 0) {
        AVCodecParameters *a = s->fmt->streams[s->aidx]->codecpar;
        int bits = av_get_bytes_per_sample(a->format) * 8;
        k += snprintf(s->info + k, sizeof s->info - k,
            ",\"astream\":{\"codec\":\"%s\",\"index\":%d,\"samplerate\":%d,\"channels\":%d,\"bits\":%d}",
            avcodec_get_name(a->codec_id), s->aidx, a->sample_rate, a->ch_layout.nb_channels, bits > 0 ? bits : 16);
    } else s->aidx = -1;
    snprintf(s->info + k, sizeof s->info - k, "}");
}

/* AVIOContext read callback of a live source: waits for pushed bytes. */
static int io_read(void *opaque, uint8_t *buf, int size)
{
    Src *s = opaque;
    pthread_mutex_lock(&s->mu);
    while (!s->stop && av_fifo_can_read(s->bytes) == 0) pthread_cond_wait(&s->cv, &s->mu);
    int n = s->stop ? AVERROR_EOF : (int)FFMIN((size_t)size, av_fifo_can_read(s->bytes));
    if (n > 0) av_fifo_read(s->bytes, buf, n);
    pthread_mutex_unlock(&s->mu);
    return n;
}

static void *demux(void *opaque)
{
    Src *s = opaque;
    AVDictionary *opt = NULL;
    av_dict_set(&opt, "fpsprobesize", "0", 0);   /* no waiting for frames to find the rate */
    av_dict_set(&opt, "max_ts_probe", "0", 0);   /* nor for timestamps, which raw streams lack */
    s->fmt = avformat_alloc_context();
    s->fmt->pb = s->pb = avio_alloc_context(av_malloc(4096), 4096, 0, s, io_read, NULL, NULL);
    int ok = avformat_open_input(&s->fmt, NULL, s->ifmt, &opt) == 0 && avformat_find_stream_info(s->fmt, NULL) >= 0;
    av_dict_free(&opt);
    if (ok) {
        pthread_mutex_lock(&s->mu);
        probed(s);
        pthread_mutex_unlock(&s->mu);
    }
    AVPacket *p = av_packet_alloc();
    while (ok && !s->stop && av_read_frame(s->fmt, p) >= 0) {
        AVPacket *q = av_packet_clone(p);
        av_packet_unref(p);
        pthread_mutex_lock(&s->mu);
        if (av_fifo_can_read(s->pkts) >= 1000) {         /* nobody reads: drop the oldest */
            AVPacket *old;
            av_fifo_read(s->pkts, &old, 1);
            av_packet_free(&old);
        }
        av_fifo_write(s->pkts, &q, 1);
        pthread_mutex_unlock(&s->mu);
    }
    av_packet_free(&p);
    pthread_mutex_lock(&s->mu);
    s->ended = 1;
    av_fifo_reset2(s->bytes);
    pthread_mutex_unlock(&s->mu);
    return NULL;
}

static void src_free(Src *s)
{
    if (s->thread) {
        pthread_mutex_lock(&s->mu);
        s->stop = 1;
        pthread_cond_broadcast(&s->cv);
        pthread_mutex_unlock(&s->mu);
        pthread_join(s->th, NULL);
    }
    avformat_close_input(&s->fmt);
    if (s->pb) av_freep(&s->pb->buffer);
    avio_context_free(&s->pb);
    AVPacket *p;
    while (s->pkts && av_fifo_read(s->pkts, &p, 1) >= 0) av_packet_free(&p);
    av_fifo_freep2(&s->pkts);
    av_fifo_freep2(&s->bytes);
    av_packet_free(&s->cur);
    av_packet_free(&s->pend);
    avcodec_parameters_free(&s->vpar);
    avcodec_free_context(&s->dec);
    av_frame_free(&s->frm);
    sws_freeContext(s->sws);
    pthread_cond_destroy(&s->cv);
    pthread_mutex_destroy(&s->mu);
    av_free(s);
}

JNIEXPORT void JNICALL FN(jniInit)(JNIEnv *env, jobject obj)
{
    av_log_set_level(AV_LOG_FATAL);
}

JNIEXPORT jlong JNICALL FN(jniCreateSource)(JNIEnv *env, jobject obj, jstring url, jint retry)
{
    Src *s = av_mallocz(sizeof *s);
    pthread_mutex_init(&s->mu, NULL);
    pthread_cond_init(&s->cv, NULL);
    s->vidx = s->aidx = -1;
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    s->live = !u || !*u;
    if (s->live) {
        s->bytes = av_fifo_alloc2(65536, 1, AV_FIFO_FLAG_AUTO_GROW);
        s->pkts = av_fifo_alloc2(64, sizeof(AVPacket *), AV_FIFO_FLAG_AUTO_GROW);
    } else if (avformat_open_input(&s->fmt, u, NULL, NULL) == 0 && avformat_find_stream_info(s->fmt, NULL) >= 0) {
        probed(s);
    }
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    if (!s->live && !s->vpar) { src_free(s); return 0; }
    return (jlong)(uintptr_t)s;
}

JNIEXPORT jboolean JNICALL FN(jniReleaseObject)(JNIEnv *env, jobject obj, jlong h)
{
    if (h <= 0) return JNI_FALSE;
    src_free((Src *)(uintptr_t)h);
    return JNI_TRUE;
}

/* Forces the decoder by name (e.g. "h264"); the two ints are not used. */
JNIEXPORT void JNICALL FN(jniForceDecoder)(JNIEnv *env, jobject obj, jlong h, jstring codec, jint type, jint id)
{
    if (h <= 0 || !codec) return;
    Src *s = (Src *)(uintptr_t)h;
    const char *c = (*env)->GetStringUTFChars(env, codec, NULL);
    snprintf(s->force, sizeof s->force, "%s", c);
    (*env)->ReleaseStringUTFChars(env, codec, c);
}

/* libavformat always parses raw streams into frames; nothing to switch. */
JNIEXPORT void JNICALL FN(jniSetVideoParserEnable)(JNIEnv *env, jobject obj, jlong h, jboolean on) {}

/* JSON array of the names of the demuxers (formats) or the decoders (codecs). */
static jstring names(JNIEnv *env, int codecs)
{
    AVBPrint b;
    void *it = NULL;
    const AVInputFormat *f;
    const AVCodec *c;
    av_bprint_init(&b, 0, AV_BPRINT_SIZE_UNLIMITED);
    av_bprintf(&b, "[");
    while (codecs ? (c = av_codec_iterate(&it)) != NULL : (f = av_demuxer_iterate(&it)) != NULL)
        if (!codecs || av_codec_is_decoder(c))
            av_bprintf(&b, "%s\"%s\"", b.len > 1 ? "," : "", codecs ? c->name : f->name);
    av_bprintf(&b, "]");
    jstring r = (*env)->NewStringUTF(env, b.str);
    av_bprint_finalize(&b, NULL);
    return r;
}

JNIEXPORT jstring JNICALL FN(jniGetSupportFormats)(JNIEnv *env, jobject obj) { return names(env, 0); }
JNIEXPORT jstring JNICALL FN(jniGetSupportCodec)(JNIEnv *env, jobject obj) { return names(env, 1); }

JNIEXPORT jbyteArray JNICALL FN(jniGetStreamInfo)(JNIEnv *env, jobject obj, jlong h)
{
    if (h <= 0) return NULL;
    Src *s = (Src *)(uintptr_t)h;
    pthread_mutex_lock(&s->mu);
    int n = strlen(s->info);
    jbyteArray r = n ? (*env)->NewByteArray(env, n) : NULL;
    if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *)s->info);
    s->seen |= r != NULL;
    pthread_mutex_unlock(&s->mu);
    return r;
}

JNIEXPORT jint JNICALL FN(jniGetVideoStreamID)(JNIEnv *env, jobject obj, jlong h)
{
    return h > 0 ? ((Src *)(uintptr_t)h)->vidx : -1;
}

JNIEXPORT jint JNICALL FN(jniGetAudioStreamID)(JNIEnv *env, jobject obj, jlong h)
{
    return h > 0 ? ((Src *)(uintptr_t)h)->aidx : -1;
}

/* Live: queues the bytes and returns their count; the demuxing thread starts once libavformat
 * recognises the bytes so far (given up after 1 MB). A file source ignores them and returns 1. */
JNIEXPORT jint JNICALL FN(jniPutStreamRawData)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint len)
{
    if (h <= 0) return -1;
    Src *s = (Src *)(uintptr_t)h;
    if (!s->live) return 1;
    if (!data || len <= 0 || len > (*env)->GetArrayLength(env, data)) return 0;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&s->mu);
    if (!s->ended) av_fifo_write(s->bytes, d, len);
    pthread_cond_broadcast(&s->cv);
    if (!s->thread && !s->ended) {
        int n = FFMIN(av_fifo_can_read(s->bytes), 1 << 20), score = 0;
        AVProbeData pd = { .filename = "", .buf = av_mallocz(n + AVPROBE_PADDING_SIZE), .buf_size = n };
        av_fifo_peek(s->bytes, pd.buf, pd.buf_size, 0);
        s->ifmt = av_probe_input_format3(&pd, 1, &score);
        av_free(pd.buf);
        if (s->ifmt && !strcmp(s->ifmt->name, "jpeg_pipe")) s->ifmt = av_find_input_format("mjpeg");  /* reads no 4 KB ahead */
        if (s->ifmt && score > AVPROBE_SCORE_RETRY) s->thread = pthread_create(&s->th, NULL, demux, s) == 0;
        else if (pd.buf_size >= 1 << 20) s->ended = 1;
    }
    int r = s->ended ? 0 : len;
    pthread_mutex_unlock(&s->mu);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return r;
}

/* The next packet of any stream (streamID and the flags are not used), or 0 if none is due.
 * None before the caller has had the stream info, so that it has its packet buffer. */
JNIEXPORT jlong JNICALL FN(jniReadPacket)(JNIEnv *env, jobject obj, jlong h, jint id, jboolean cache, jboolean vs)
{
    if (h <= 0 || !((Src *)(uintptr_t)h)->seen) return 0;
    Src *s = (Src *)(uintptr_t)h;
    AVPacket *p = NULL;
    if (s->live) {
        pthread_mutex_lock(&s->mu);
        if (av_fifo_read(s->pkts, &p, 1) < 0) p = NULL;
        pthread_mutex_unlock(&s->mu);
    } else {
        if (!s->pend) {
            s->pend = av_packet_alloc();
            if (av_read_frame(s->fmt, s->pend) < 0) { av_packet_free(&s->pend); return 0; }
        }
        AVStream *st = s->fmt->streams[s->pend->stream_index];
        int64_t t = s->pend->dts != AV_NOPTS_VALUE ? s->pend->dts : s->pend->pts, now = av_gettime_relative();
        int64_t at = t != AV_NOPTS_VALUE ? av_rescale_q(t, st->time_base, AV_TIME_BASE_Q) : s->next;
        if (!s->t0) s->t0 = now - at;
        if (now < s->t0 + at) return 0;
        if (s->pend->stream_index == s->vidx) s->next = at + av_rescale_q(1, av_inv_q(s->rate), AV_TIME_BASE_Q);
        p = s->pend;
        s->pend = NULL;
    }
    if (!p) return 0;
    av_packet_free(&s->cur);
    s->cur = p;
    return (jlong)(uintptr_t)p;
}

/* Copies the packet into payload; info[0] = stream index, info[4] = 1 for a key frame. */
JNIEXPORT jint JNICALL FN(jniReadPacketData)(JNIEnv *env, jobject obj, jlong pkt, jlongArray info, jbyteArray payload)
{
    if (pkt <= 0 || !info || !payload || (*env)->GetArrayLength(env, info) < 5) return -1;
    AVPacket *p = (AVPacket *)(uintptr_t)pkt;
    if (p->size > (*env)->GetArrayLength(env, payload)) return -1;
    jlong i[5] = { p->stream_index, 0, 0, 0, (p->flags & AV_PKT_FLAG_KEY) ? 1 : 0 };
    (*env)->SetLongArrayRegion(env, info, 0, 5, i);
    (*env)->SetByteArrayRegion(env, payload, 0, p->size, (const jbyte *)p->data);
    return p->size;
}

/* Decodes p; on a new picture writes its pixels into fData, fInfo[0..1] = w, h, returns its byte count. */
static jint decode(JNIEnv *env, Src *s, AVPacket *p, jintArray fInfo, jbyteArray fData)
{
    if (!s->dec) {
        const AVCodec *c = s->force[0] ? avcodec_find_decoder_by_name(s->force) : NULL;
        if (!c) c = avcodec_find_decoder(s->vpar->codec_id);
        if (!c || !(s->dec = avcodec_alloc_context3(c))) return -1;
        avcodec_parameters_to_context(s->dec, s->vpar);
        s->dec->thread_count = 1;
        if (avcodec_open2(s->dec, c, NULL) < 0) { avcodec_free_context(&s->dec); return -1; }
        s->frm = av_frame_alloc();
    }
    int got = 0;
    AVFrame *t = av_frame_alloc();
    if (avcodec_send_packet(s->dec, p) >= 0)
        while (avcodec_receive_frame(s->dec, t) == 0) {                /* keeps the last picture */
            av_frame_unref(s->frm);
            av_frame_move_ref(s->frm, t);
            got = 1;
        }
    av_frame_free(&t);
    if (!got) return 0;
    jsize cap = (*env)->GetArrayLength(env, fData);
    int w = s->frm->width, h = s->frm->height;
    while ((int64_t)w * h * 4 > cap && w > 1) { w /= 2; h /= 2; }
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, fInfo) < 2) return 0;
    s->sws = sws_getCachedContext(s->sws, s->frm->width, s->frm->height, s->frm->format,
                                  w, h, PIXEL_FORMAT, SWS_BILINEAR, NULL, NULL, NULL);
    if (!s->sws) return 0;
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, fData, NULL);
    uint8_t *dst[4] = { d };
    int stride[4] = { w * 4 };
    sws_scale(s->sws, (const uint8_t * const *)s->frm->data, s->frm->linesize, 0, s->frm->height, dst, stride);
    (*env)->ReleasePrimitiveArrayCritical(env, fData, d, 0);
    jint wh[2] = { w, h };
    (*env)->SetIntArrayRegion(env, fInfo, 0, 2, wh);
    return w * h * 4;
}

JNIEXPORT jint JNICALL FN(jniDecodePacket)(JNIEnv *env, jobject obj, jlong h, jlong pkt, jintArray fInfo, jbyteArray fData)
{
    Src *s = (Src *)(uintptr_t)h;
    if (h <= 0 || pkt <= 0 || !fInfo || !fData || (AVPacket *)(uintptr_t)pkt != s->cur) return 0;
    if (!s->vpar || s->cur->stream_index != s->vidx) return 0;
    return decode(env, s, s->cur, fInfo, fData);
}

/* Decodes a caller's buffer holding whole frames; codecType is an AVCodec.VCodecID_* value. */
JNIEXPORT jint JNICALL FN(jniDecodePacket2)(JNIEnv *env, jobject obj, jlong h, jint type, jbyteArray payload, jint len, jbyteArray fData)
{
    static const enum AVCodecID ids[] = { AV_CODEC_ID_NONE, AV_CODEC_ID_MJPEG, AV_CODEC_ID_MPEG4, AV_CODEC_ID_H264, AV_CODEC_ID_HEVC, AV_CODEC_ID_FLV1 };
    if (h <= 0 || !payload || !fData || len <= 0 || len > (*env)->GetArrayLength(env, payload)) return 0;
    Src *s = (Src *)(uintptr_t)h;
    pthread_mutex_lock(&s->mu);
    if (!s->vpar && type > 0 && type <= 5) {
        s->vpar = avcodec_parameters_alloc();
        s->vpar->codec_type = AVMEDIA_TYPE_VIDEO;
        s->vpar->codec_id = ids[type];
    }
    pthread_mutex_unlock(&s->mu);
    if (!s->vpar) return 0;
    AVPacket *p = av_packet_alloc();
    av_new_packet(p, len);
    (*env)->GetByteArrayRegion(env, payload, 0, len, (jbyte *)p->data);
    jintArray fi = (*env)->NewIntArray(env, 2);
    jint r = decode(env, s, p, fi, fData);
    av_packet_free(&p);
    return r;
}

JNIEXPORT jstring JNICALL FN(jniTest)(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, av_version_info());
}
