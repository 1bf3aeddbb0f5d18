"""Stand-in for the app's backend (Python 3 stdlib). Run: python3 stubs/server.py PORT"""
import json, random, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

# Config: login's tabs (name: shown; community left out), the newest version, the ads.
TABS = {"task": True, "mall": False, "video": True, "mine": True}
FIXED = {
    "version": {"versionCode": 2, "notes": "新版本：修复已知问题", "url": "https://example.com/app.apk"},
    "adConfig": {"enabled": True, "limits": {"ad_inter": 3}},
    # The server-rental expiry check stays in force: no renewals here, so always expired.
    "status": {"status": 2, "queueNum": 0},
}
codes, users, reports = {}, {}, {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        name, args = url.path[1:], dict(parse_qsl(url.query))
        page = name.startswith("page/")
        reply = f"<h1>{name[5:]}</h1>" if page else self.api(name, args, args.get("phone", ""))
        self.send_response(200 if reply else 404)
        self.send_header("Content-Type", ("text/html" if page else "application/json") + "; charset=utf-8")
        self.end_headers()
        self.wfile.write((reply if page else json.dumps(reply)).encode())

    def api(self, name, args, phone):
        if name in FIXED:
            return FIXED[name]
        if name == "sms":
            return {"code": codes.get(phone)}
        if name == "sendCode":
            if len(phone) != 11 or not phone.isdigit():
                return {"ok": False, "error": "手机号格式错误"}
            codes[phone] = f"{random.randrange(10**6):06d}"
            print("SMS", phone, codes[phone], flush=True)
            return {"ok": True}
        if name in ("register", "login"):
            if (name == "register") == (phone in users):
                return {"ok": False, "error": "该手机号已注册" if phone in users else "该手机号未注册"}
            if not args.get("code") or codes.get(phone) != args["code"]:
                return {"ok": False, "error": "验证码错误"}
            del codes[phone]
            if name == "register":
                users[phone] = str(len(users) + 1)
                return {"ok": True}
            tabs = {k: {"url": f"http://{self.headers['Host']}/page/{k}", "show": v} for k, v in TABS.items()}
            return {"ok": True, "token": secrets.token_hex(8), "userId": users[phone], "platformId": "1", "tabInfo": tabs}
        if name == "adReport":
            key = (self.headers["userId"], args.get("slot"), args.get("type"))
            reports[key] = reports.get(key, 0) + 1
            print("ad report", key, reports[key], flush=True)
            return {"ok": True}


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
