#!/bin/sh
# Makes stubs/media/ from stubs/data.json: one solid-colour 90x120 cover PNG per video and one tiny
# 64x36, 20 s, 2 fps MP4 per episode URL (paths under /media/missing/ are left out on purpose).
# Needs Debian's ffmpeg (apt-get install -y ffmpeg). Usage: sh stubs/make_media.sh
set -e
cd "$(dirname "$0")"
VCODEC=libx264
ffmpeg -hide_banner -encoders 2>/dev/null | grep -q libx264 || VCODEC=mpeg4
rm -rf media
python3 - <<'PY' | while read -r kind path hue colour; do
import colorsys, json
d = json.load(open("data.json"))
for n, v in enumerate(d["videos"]):
    hue = n * 360 // len(d["videos"])
    colour = "0x%02x%02x%02x" % tuple(int(c * 255) for c in colorsys.hsv_to_rgb(hue / 360, 0.7, 0.9))
    print("cover", v["avatar"], hue, colour)
    for s, source in enumerate(json.loads(v["url"])):
        for e, url in enumerate(source):  # each episode a slightly different hue, so files differ
            if not url.startswith("/media/missing/"):
                print("video", url, hue + 3 * e + 9 * s, colour)
PY
    out=".${path}"
    mkdir -p "$(dirname "$out")"
    if [ "$kind" = cover ]; then
        ffmpeg -nostdin -v error -y -f lavfi -i "color=c=${colour}:s=90x120" -frames:v 1 "$out"
    else
        ffmpeg -nostdin -v error -y -f lavfi -i "testsrc=s=64x36:r=2:d=20" -vf "hue=h=${hue}" \
            -c:v "$VCODEC" -b:v 8k -pix_fmt yuv420p -movflags +faststart "$out"
    fi
done
du -sh media
