# Stand-in for the short-drama video API that the app calls through Retrofit (ApiService, plus the
# version check), for running and testing the app on this machine. It serves the videos in a JSON
# data file (re-read on every request) and the media files under stubs/media/.
#
# Usage: python3 stubs/server.py [--port 8090] [--data stubs/data.json] [--seed N]
#            [--latest-version NAME] [--latest-version-code N] [--min-version-code N]
import argparse
import json
import os
import random
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_DIR = os.path.join(HERE, "media")
PAGE_SIZE = 20
CONTENT_TYPES = {".mp4": "video/mp4", ".png": "image/png"}
args = None
log_lock = threading.Lock()


def to_int(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        pass  # each request is logged once, on stdout, by handle_request

    def do_GET(self):
        self.handle_request(send_body=True)

    def do_HEAD(self):
        self.handle_request(send_body=False)

    def handle_request(self, send_body):
        with log_lock:  # one whole line per request, even with requests served in parallel
            sys.stdout.write(f"{self.command} {self.path}\n")
            sys.stdout.flush()
        parsed = urlparse(self.path)
        self.query = {k: v[0] for k, v in parse_qs(parsed.query, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        self.send_body = send_body
        path = parsed.path
        if path.startswith("/media/"):
            return self.serve_media(path)
        routes = {"/api/videos": self.home, "/api/recommended": self.recommended, "/api/next": self.next,
                  "/api/search": self.search, "/api/categories": self.categories,
                  "/api/version/check": self.version_check}
        match = re.fullmatch(r"/api/videos/([^/]+)", path)
        if path in routes or match:
            with open(args.data, encoding="utf-8") as f:
                self.db = json.load(f)
            self.rng = random.Random(args.seed) if args.seed is not None else random.Random()
            data, message = self.detail(match.group(1)) if match else routes[path]()
            body = json.dumps({"data": data, "message": message}, ensure_ascii=False).encode()
            return self.reply(200, body, {"Content-Type": "application/json; charset=utf-8"})
        self.reply(404, b"Not Found", {"Content-Type": "text/plain"})

    def reply(self, status, body, headers):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.send_body:
            try:
                self.wfile.write(body)
            except (BrokenPipeError, ConnectionResetError):
                pass  # players often drop a connection once they have the bytes they want

    # ---- helpers ----

    def absolute(self, path):
        return self.base + path if path and path.startswith("/") else path

    def video(self, v):
        """A video from the data file with its cover and episode URLs made absolute."""
        v = dict(v)
        v["avatar"] = self.absolute(v.get("avatar"))
        sources = json.loads(v["url"]) if v["url"].startswith("[") else [[v["url"]]]
        v["url"] = json.dumps([[self.absolute(u) for u in source] for source in sources])
        return v

    def draw(self, videos, count):
        return [self.video(v) for v in self.rng.sample(videos, min(count, len(videos)))]

    def list_response(self, videos, total_online, category_id=0):
        all_videos = self.db["videos"]
        tags = {t for v in all_videos if v.get("tag") for t in json.loads(v["tag"])}
        return {"lastUpdateList": [], "lastOnlineUpdateList": videos, "categories": self.db["categories"],
                "hotWords": [{"word": w} for w in self.db.get("hotWords", [])],
                "totalVideo": len(all_videos), "totalTags": len(tags), "totalOnlineVideo": total_online,
                "currentCategoryId": category_id, **self.site()}

    def site(self):
        return {"lang": self.query.get("lang"), "siteurl": self.base, "static_url": self.base, "defLang": "zh"}

    # ---- endpoints: each returns (data, message) ----

    def home(self):
        category_id = to_int(self.query.get("category_id"), 0)
        page = max(1, to_int(self.query.get("page"), 1))
        videos = [v for v in self.db["videos"] if category_id in (0, v["category_id"])]
        videos.sort(key=lambda v: (v["created_at"], v["id"]), reverse=True)
        start = (page - 1) * PAGE_SIZE
        page_videos = [self.video(v) for v in videos[start:start + PAGE_SIZE]]
        return self.list_response(page_videos, len(videos), category_id), None

    def detail(self, video_id):
        videos = self.db["videos"]
        found = [v for v in videos if str(v["id"]) == video_id]
        if not found:
            return None, "视频不存在"
        others = [v for v in videos if v is not found[0]]
        return {"video": self.video(found[0]), "randomList": self.draw(others, 10),
                "totalOnlineVideo": len(videos), **self.site()}, None

    def recommended(self):
        videos = self.db["videos"]
        return self.list_response(self.draw(videos, 6), len(videos)), None

    def next(self):
        after_id = to_int(self.query.get("after_id"), None)
        videos = sorted((v for v in self.db["videos"] if after_id is None or v["id"] > after_id),
                        key=lambda v: v["id"])
        return [self.video(v) for v in videos[:5]], None

    def search(self):
        keyword = self.query.get("keyword", "")
        if not keyword.strip():
            return None, "请输入搜索关键词"
        videos = self.db["videos"]
        found = [self.video(v) for v in videos
                 if any(keyword.strip().lower() in (v.get(k) or "").lower() for k in ("title", "title_zh_TW", "title_en"))]
        return {"resultList": [], "onLineResultList": found, "randomList": self.draw(videos, 4),
                "onLineRandomList": self.draw(videos, 4), "keyword": keyword,
                "totalOnlineVideo": len(found), **self.site()}, None

    def categories(self):
        return self.list_response([], len(self.db["videos"])), None

    def version_check(self):
        info = dict(self.db["version"])
        if args.latest_version is not None:
            info["latest_version"] = args.latest_version
        if args.latest_version_code is not None:
            info["latest_version_code"] = args.latest_version_code
        if args.min_version_code is not None:
            info["min_supported_version_code"] = args.min_version_code
        code = to_int(self.query.get("version_code"), 0)
        download_url = self.absolute(info.get("download_url", "/download/app.apk"))
        return {**info, "has_update": info["latest_version_code"] > code,
                "is_force_update": code < info["min_supported_version_code"],
                "download_url": download_url, "apk_url": download_url}, None

    # ---- static media with byte ranges ----

    def serve_media(self, path):
        file_path = os.path.join(MEDIA_DIR, path[len("/media/"):])
        if not os.path.isfile(file_path):
            return self.reply(404, b"Not Found", {"Content-Type": "text/plain"})
        with open(file_path, "rb") as f:
            content = f.read()
        size = len(content)
        headers = {"Content-Type": CONTENT_TYPES.get(os.path.splitext(path)[1], "application/octet-stream"),
                   "Accept-Ranges": "bytes"}
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not match or match.groups() == ("", ""):
            return self.reply(200, content, headers)
        first, last = match.groups()
        if first:
            start, end = int(first), min(int(last), size - 1) if last else size - 1
        else:  # suffix range "bytes=-n": the last n bytes
            start, end = max(0, size - int(last)), size - 1
        if start >= size or start > end:
            return self.reply(416, b"", {**headers, "Content-Range": f"bytes */{size}"})
        headers["Content-Range"] = f"bytes {start}-{end}/{size}"
        self.reply(206, content[start:end + 1], headers)


def main():
    global args
    parser = argparse.ArgumentParser(description="Stand-in for the short-drama video API")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--seed", type=int)
    parser.add_argument("--latest-version")
    parser.add_argument("--latest-version-code", type=int)
    parser.add_argument("--min-version-code", type=int)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stub server listening on port {server.server_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
