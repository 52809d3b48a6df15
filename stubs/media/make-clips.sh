#!/bin/sh
# Makes the camera stand-in's video clips (stand-in media: the real camera's sensor stream cannot
# be had here). Plain solid-colour frames, 320x240, 10 fps, 4 s, made with Debian's ffmpeg:
#   clip.h264   H.264 Annex-B elementary stream, baseline, a key frame every 10 frames, an access
#               unit delimiter before every frame (the stand-in splits frames on it), SPS and PPS
#               repeated before every key frame
#   clip.mjpeg  the same frames as concatenated JPEG pictures (MJPEG mode)
#   long.mp4    2200 such frames larger than 1920x1080 (2048x1152) at 30000/1001 fps (73.4 s), one
#               key frame, for file playback's duration and picture size
set -e
cd "$(dirname "$0")"
SRC="color=c=0x2060A0:s=320x240:r=10:d=4"
ffmpeg -y -loglevel error -f lavfi -i "$SRC" -c:v libx264 -profile:v baseline -pix_fmt yuv420p \
    -g 10 -keyint_min 10 -sc_threshold 0 -bf 0 -x264-params aud=1:repeat-headers=1 -f h264 clip.h264
ffmpeg -y -loglevel error -f lavfi -i "$SRC" -c:v mjpeg -pix_fmt yuvj420p -q:v 5 -f mjpeg clip.mjpeg
ffmpeg -y -loglevel error -f lavfi -i "color=c=0x2060A0:s=2048x1152:r=30000/1001" -frames:v 2200 -c:v libx264 \
    -profile:v baseline -pix_fmt yuv420p -g 2200 -bf 0 long.mp4
