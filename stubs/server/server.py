#!/usr/bin/env python3
"""Stand-in for the conference backend and the services around it, which can't be had here.

A small working server (Python 3 standard library only) that answers every request the app sends:
the event API on eventhub.example, conference.example (https) and api-host.example, images on
i.eventhub.example and img.events.example, slide-deck PDFs, and plain stand-ins for Twitter's and
LinkedIn's OAuth 1.0a endpoints (api.twitter.com, api.linkedin.com) and for GCM's delivery (a queue
of pushes per device). Content comes from event.json beside this file; what the app sends
(accounts, tokens, favourites, messages, forum posts, questions, votes, feedback, profiles,
avatars, devices, tweets) is kept in memory until the server stops.

    python3 stubs/server/server.py [--http-port 80] [--https-port 443] [--out DIR]
    python3 stubs/server/server.py --setup     # only write the certificate, trust store and hosts file

The app's JVM reaches it with -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit (DIR defaults to target/stub-server).
"""
import argparse, base64, hashlib, html, json, os, re, secrets, shutil, ssl, struct, subprocess, sys, threading, time, traceback, zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, quote, unquote, urlencode, urlsplit

HERE = Path(__file__).resolve().parent
API = ('eventhub.example', 'conference.example', 'api-host.example')
IMG = ('i.eventhub.example', 'img.events.example')
TW, LI = ('api.twitter.com',), ('api.linkedin.com',)
HOSTS = API + IMG + TW + LI
STORE_PASSWORD = 'changeit'
EMAIL = re.compile(r'[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\.[a-zA-Z0-9]+')
PORTS = {'http': 80, 'https': 443}
LOCK = threading.Lock()
S = {}  # all state, filled by load()


class Err(Exception):
	def __init__(self, code, message):
		self.code, self.message = code, message


def sha1(text):
	return hashlib.sha1(text.encode()).hexdigest()


def load(path):
	d = json.loads(Path(path).read_text(encoding='utf-8'))
	now = time.time()
	S.update(d=d, tokens={}, devices={}, pushes={}, oauth={}, access={}, avatars={}, answers={}, rates={},
		session_version=1, people={}, pins={pin: None for pin in d['pins']})
	for p in d['people']:
		p = new_person(sha1=sha1(p.pop('password')) if 'password' in p else '', **p)
		if p.get('pin') in S['pins']:
			S['pins'][p['pin']] = p['id']
	S['sessions'] = {s['id']: s for s in d['sessions']}
	S['questions'] = [dict(q, t=now - q['ago'], votes=set(q['votes'])) for q in d['questions']]
	S['polls'] = {int(k): {int(u): a for u, a in v.items()} for k, v in d['polls'].items()}
	S['messages'] = [dict(id=i + 1, frm=m[0], to=m[1], text=m[2], t=now - m[3], read=True) for i, m in enumerate(d['messages'])]
	S['topics'] = []
	for tp in d['forum']:
		S['topics'].append(dict(id=tp['id'], title=tp['title'], posts=[]))
		for a, text, ago in tp['posts']:
			add_post(S['topics'][-1], a, text, now - ago)
	S['tweets'] = [dict(id=i + 1, user=u, text=t, t=now - ago) for i, (u, t, ago) in enumerate(d['tweets'])]


def next_id(items):
	return max([i['id'] for i in items] + [0]) + 1


def add_post(topic, author, text, t=None):
	post = dict(id=next_id([p for tp in S['topics'] for p in tp['posts']]), author=author, text=text, t=t or time.time())
	topic['posts'].append(post)
	return post


def ago(t):
	return int(max(0, time.time() - t))


def base(host, https=False):
	port = PORTS['https' if https else 'http']
	return '%s://%s%s' % ('https' if https else 'http', host, '' if port == (443 if https else 80) else ':%d' % port)


def rgb(c):
	return {'rgb': {'r': c[0], 'g': c[1], 'b': c[2]}}


# ---- request helpers ----

def ok(data, **top):
	return dict(success=1, data=data, **top)


def val(r, *names, default=None):
	for n in names:
		if n in r.f:
			return r.f[n]
		if n in r.q:
			return r.q[n]
	return default


def num(v, default=0):
	try:
		return int(v)
	except (TypeError, ValueError):
		return default


def user(r, required=True):
	"""The signed-in person from the X-User-Token header (or user_token); an unknown token is error 3."""
	tok = r.headers.get('X-User-Token') or val(r, 'user_token')
	uid = S['tokens'].get(tok) if tok else None
	if uid is None and (tok or required):
		raise Err(3, 'Your session has expired, please sign in again' if tok else 'Please sign in first')
	return S['people'].get(uid)


def person(pid):
	p = S['people'].get(num(pid))
	if not p:
		raise Err(4, 'No such person')
	return p


def pj(p, me=None):
	own = me is p
	d = {'person_id': p['id'], 'person_first_name': p['first'], 'person_last_name': p['last'],
		'person_position': p['position'], 'person_company_name': p['company'], 'person_description': p['description'],
		'person_type': p['type'], 'person_email': p['email'] if own or p['email_public'] else '',
		'person_phone': p['phone'] if own or p['phone_public'] else '', 'person_age': p['age'], 'tags': p['tags'],
		'image_timestamp': p['image_timestamp'], 'is_avatar_set': int(p['id'] in S['avatars']),
		'is_email_public': p['email_public'], 'is_phone_public': p['phone_public'], 'is_privatemsg_public': p['privatemsg_public']}
	if own:
		d.update(default_tags=S['d']['default_tags'], is_password_set=int(bool(p['sha1'])))
	return d


def sign(p):
	"""{id, token} for a signed-in person; the person keeps one token until logout."""
	tok = next((t for t, u in S['tokens'].items() if u == p['id']), None)
	if not tok:
		tok = 'u%d-%s' % (p['id'], secrets.token_hex(8))
		S['tokens'][tok] = p['id']
	return ok({'id': p['id'], 'token': tok})


def bind_pin(p, pin):
	if pin in S['pins'] and S['pins'][pin] is None:
		S['pins'][pin] = p['id']


def new_person(**kw):
	p = {'id': max(S['people'], default=0) + 1, 'first': '', 'last': '', 'position': '', 'company': '', 'description': '',
		'type': 1, 'email': '', 'phone': '', 'age': 0, 'tags': [], 'image_timestamp': 1, 'email_public': 0,
		'phone_public': 0, 'privatemsg_public': 1, 'sha1': '', 'favs': set(), **kw}
	S['people'][p['id']] = p
	return p


def push(uids, payload):
	"""What the backend hands to GCM: queued per registered device of each person, for the GCM stand-in."""
	for reg, uid in S['devices'].items():
		if uid in uids:
			S['pushes'].setdefault(reg, []).append(json.dumps(payload))
			print('push to %s: %s' % (reg, payload), flush=True)


ROUTES = []


def route(hosts, methods, pattern):
	def deco(f):
		ROUTES.append((hosts, methods.split(), re.compile(pattern + '$'), f))
		return f
	return deco


# ---- config and client login ----

def event_config(e):
	d = S['d']
	return {'id': e['id'], 'version': 1, 'token': e['token'], 'api_version': 'v2', 'title': e['title'],
		'event_type': e['event_type'], 'color': rgb(e['color']), 'usepin': e['usepin'],
		'menu': {'title': e['menu_title'], 'icon_timestamp': e['icon_timestamp'], 'modules': [{'id': i, 'title': t} for i, t in d['modules']]},
		'places_groups': d['places_groups'], 'pages': d['pages'],
		'stream_urls': {'facebook': base('eventhub.example') + '/social/facebook', 'starpin': base('eventhub.example') + '/social/starpin',
			'twitter': base('api.twitter.com', True) + '/search?q=' + quote(d['twitter_tag'])},
		'social': {'twitter_tag': d['twitter_tag']},
		'categories': [{'id': c['id'], 'name': c['name'], 'color': rgb(c['color'])} for c in d['categories']],
		'start_date': e['start_date'], 'place': e['place']}


def current_event(r):
	tok = r.headers.get('X-Event-Token') or val(r, 'token', 'event_token')
	evs = S['d']['events']
	return next((e for e in evs if e['token'] == tok), evs[0])


@route(API, 'GET', r'/api/v2/config')
def config(r):
	evs = S['d']['events']
	if 'token' not in r.q and 'client_id' in r.q:
		evs = [e for e in evs if e['id'] in S['d']['client']['events'] and num(r.q['client_id']) == S['d']['client']['id']]
	else:
		evs = [current_event(r)]
	return ok({'events_list': [event_config(e) for e in evs]})


@route(API, 'POST', r'/api/all/auth/signin')
def client_signin(r):
	c = S['d']['client']
	if val(r, 'email', default='').lower() != c['email'] or val(r, 'password', default='').lower() != sha1(c['password']):
		raise Err(2, 'Incorrect e-mail or password')
	return ok({'events_list': [event_config(e) for e in S['d']['events'] if e['id'] in c['events']]})


# ---- accounts ----

@route(API, 'POST', r'/api/v2/auth/signin')
def signin(r):
	email, pw = val(r, 'email', default='').lower(), val(r, 'password', default='').lower()
	p = next((p for p in S['people'].values() if p['email'].lower() == email and p['sha1'] and p['sha1'] == pw), None)
	if not p:
		raise Err(2, 'Incorrect e-mail or password')
	bind_pin(p, val(r, 'pin'))
	return sign(p)


@route(API, 'POST', r'/api/v2/auth/signup')
def signup(r):
	email, pw = val(r, 'email', default='').strip(), val(r, 'password', default='').lower()
	if not EMAIL.fullmatch(email):
		raise Err(1, 'Please enter a valid e-mail address')
	if not re.fullmatch('[0-9a-f]{40}', pw):
		raise Err(1, 'Please enter a password')
	if any(p['email'].lower() == email.lower() for p in S['people'].values()):
		raise Err(2, 'An account with this e-mail already exists')
	pin = val(r, 'pin')
	if pin in S['pins'] and S['pins'][pin] is not None:
		raise Err(4, 'This PIN is already used')
	p = new_person(email=email, sha1=pw, first=val(r, 'person_first_name', 'first_name', default=''),
		last=val(r, 'person_last_name', 'last_name', default=''), company=val(r, 'person_company_name', 'company_name', 'company', default=''),
		position=val(r, 'person_position', 'position', default=''))
	bind_pin(p, pin)
	return sign(p)


def connect(r, kind, ident, info):
	p = next((p for p in S['people'].values() if p.get(kind) == ident), None)
	if not p:
		p = new_person(**info)
		p[kind] = ident
	bind_pin(p, val(r, 'pin'))
	return sign(p)


@route(API, 'POST', r'/api/v2/auth/connect/facebook')
def connect_facebook(r):
	tok = val(r, 'token')
	if not tok:
		raise Err(1, 'Missing Facebook token')
	return connect(r, 'facebook', tok, {})


@route(API, 'POST', r'/api/v2/auth/connect/linkedin')
def connect_linkedin(r):
	tok = val(r, 'oauth_token')
	a = S['access'].get(tok)
	if not tok or (a and a['secret'] != val(r, 'oauth_token_secret')):
		raise Err(1, 'Missing or wrong LinkedIn token')
	m = a['member'] if a and a['svc'] == 'li' else {'id': 'li:' + tok}
	return connect(r, 'linkedin', m['id'], {k: m[k] for k in ('first', 'last', 'email', 'position', 'company') if k in m})


@route(API, 'GET POST', r'/api/v2/auth/pin')
def check_pin(r):
	pin = val(r, 'pin')
	if pin not in S['pins']:
		raise Err(4, 'Invalid PIN')
	return ok({'used': int(S['pins'][pin] is not None)})


@route(API, 'GET POST', r'/api/v2/auth/usepin')
def use_pin(r):
	return ok({'use': current_event(r)['usepin']})


@route(API, 'GET', r'/api/v2/people/profile')
def profile(r):
	me = user(r)
	return ok(pj(me, me))


def set_avatar(me, r):
	"""Keeps the picture sent as the multipart file "avatar" or as a base64 form field "avatar"."""
	data = r.files.get('avatar') or base64.b64decode(val(r, 'avatar', default=''))
	if data:
		S['avatars'][me['id']] = data
		me['image_timestamp'] += 1
	return data


@route(API, 'POST', r'/api/v2/people/profile')
def edit_profile(r):
	me = user(r)
	fields = (('first', 'person_first_name', 'first_name'), ('last', 'person_last_name', 'last_name'),
		('position', 'person_position', 'position'), ('company', 'person_company_name', 'company_name'),
		('description', 'person_description', 'description'), ('email', 'person_email', 'email'), ('phone', 'person_phone', 'phone'))
	new = {key: val(r, *names).strip() for key, *names in fields if val(r, *names) is not None}
	email = new.get('email', me['email'])
	if not EMAIL.fullmatch(email) and me['sha1']:
		raise Err(1, 'Please enter a valid e-mail address')
	if email and any(p is not me and p['email'].lower() == email.lower() for p in S['people'].values()):
		raise Err(2, 'An account with this e-mail already exists')
	me.update(new)
	me['age'] = num(val(r, 'person_age', 'age'), me['age'])
	tags = val(r, 'tags')
	if tags is not None:
		me['tags'] = json.loads(tags) if tags.startswith('[') else [t.strip() for t in tags.split(',') if t.strip()]
	for flag in ('email_public', 'phone_public', 'privatemsg_public'):
		me[flag] = num(val(r, 'is_' + flag), me[flag])
	set_avatar(me, r)
	return ok(pj(me, me))


@route(API, 'POST', r'/api/v2/people/profile/avatar')
def upload_avatar(r):
	me = user(r)
	if not set_avatar(me, r):
		raise Err(1, 'No picture sent')
	return ok(pj(me, me))


@route(API, 'DELETE', r'/api/v2/people/profile/avatar')
def delete_avatar(r):
	me = user(r)
	if S['avatars'].pop(me['id'], None):
		me['image_timestamp'] += 1
	return ok(pj(me, me))


@route(API, 'POST', r'/api/v2/people/passwd/(set|change|remind)')
def password(r, action):
	if action == 'remind':
		email = val(r, 'email', default='').lower()
		p = next((p for p in S['people'].values() if email and p['email'].lower() == email), None)
		if not p:
			raise Err(4, 'No account with this e-mail address')
		print('password reminder sent to %s' % p['email'], flush=True)
		return ok({})
	me = user(r)
	pw = val(r, 'new_password', 'password', default='').lower()
	if action == 'change' and me['sha1'] and val(r, 'old_password', default='').lower() != me['sha1']:
		raise Err(2, 'The current password is wrong')
	if not re.fullmatch('[0-9a-f]{40}', pw):
		raise Err(1, 'Please enter a password')
	me['sha1'] = pw
	return ok({})


@route(API, 'POST', r'/api/v2/people/device/?(.*)')
def register_device(r, reg):
	me = user(r)
	reg = unquote(reg) or val(r, 'regId', 'registration_id', 'gcm_id', 'device_id', default='')
	if not reg:
		raise Err(1, 'Missing device id')
	S['devices'][reg] = me['id']
	return ok({'id': reg})


@route(API, 'DELETE', r'/api/v2/people/device/?(.*)')
def delete_device(r, reg):
	S['devices'].pop(unquote(reg), None)
	tok = r.headers.get('X-User-Token')
	S['tokens'].pop(tok, None)
	return ok({})


@route(('api-host.example',), 'GET', r'/gcm/(.+)')
def gcm_queue(r, reg):
	"""The GCM stand-in's side: hands over (and forgets) the pushes queued for one device."""
	return ok([{'message': m} for m in S['pushes'].pop(unquote(reg), [])])


# ---- schedule, event info, news, pages, places, slide decks ----

def session_json(s, me):
	return {'session_id': s['id'], 'session_title': s['title'], 'session_subtitle': s['subtitle'],
		'session_is_favourite': int(bool(me) and s['id'] in me['favs']), 'session_start_date': s['start'],
		'session_end_date': s['end'], 'session_address': s['address'], 'session_info': s['info'],
		'session_speakers': s['speakers'], 'session_questions_count': sum(q['session'] == s['id'] for q in S['questions']),
		'category_id': s['category'], 'session_www': s.get('www', ''), 'in_feedback': s.get('feedback', 0)}


@route(API, 'GET', r'/api/v2/schedule')
def schedule(r):
	me = user(r, required=False)
	speakers = [pj(p, me) for p in S['people'].values() if p['type'] in (2, 3)]
	return ok({'session': [session_json(s, me) for s in S['sessions'].values()], 'people': speakers},
		session_version=S['session_version'], people_version=1)


@route(API, 'POST', r'/api/v2/session/(\d+)/favourite')
def favourite(r, sid):
	me, sid = user(r), int(sid)
	if sid not in S['sessions']:
		raise Err(4, 'No such session')
	me['favs'] ^= {sid}
	return ok({'favourite': int(sid in me['favs'])})


def place_json(p, **extra):
	return dict({'place_id': p['id'], 'place_name': p['name'], 'place_description': p.get('description', ''),
		'place_address': p.get('address', ''), 'place_lat': p['lat'], 'place_lon': p['lon'], 'place_email': p.get('email', ''),
		'place_phone': p.get('phone', ''), 'place_url': p.get('url', ''), 'timestamp': p['timestamp']}, **extra)


def event_info(about, place_ids, keep_sponsor):
	d = S['d']
	sponsors = [{'name': g['name'], 'group_param': g['group'], 'list': [
		{'sponsor_id': s['id'], 'timestamp': s['timestamp'], 'sponsor_name': s['name'], 'sponsor_description': s['description'],
			'sponsor_email': s['email'], 'sponsor_phone': s['phone'], 'sponsor_url': s['url'], 'sponsor_is_main': s['main']}
		for s in g['list'] if keep_sponsor(s)]} for g in d['sponsors']]
	return ok({'about': about,
		'directions': {'places_info': d['places_info'], 'places': [place_json(p) for p in d['places'] if p['id'] in place_ids]},
		'contacts': {'contact_info': d['contact_info'], 'contacts': [{'contact_id': c['id'], 'contact_name': c['name'],
			'contact_email': c['email'], 'contact_phone': c['phone'], 'timestamp': c['timestamp'], 'contact_description': c['description']}
			for c in d['contacts']]},
		'sponsors': [g for g in sponsors if g['list']]}, version=1)


@route(API, 'GET', r'/api/v2/event')
def event(r):
	return event_info(S['d']['about'], [p['id'] for p in S['d']['places']], lambda s: True)


@route(API, 'GET', r'/api/v2/schedule/category/(\d+)')
def category_info(r, cid):
	c = next((c for c in S['d']['categories'] if c['id'] == int(cid)), None)
	if not c:
		raise Err(4, 'No such category')
	return event_info({'title': c['name'], 'details': c['details']}, c['places'], lambda s: c['id'] in s['categories'])


@route(API, 'GET', r'/api/v2/news')
def news(r):
	return ok(sorted(S['d']['news'], key=lambda n: n['date'], reverse=True))


@route(API, 'GET', r'/api/v2/pages')
def pages(r):
	return ok([{'id': p['id'], 'title': p['name'], 'url': '%s/page/%d' % (base('eventhub.example'), p['id'])} for p in S['d']['pages']])


def page_html(title, body):
	return 200, 'text/html; charset=utf-8', ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
		% (html.escape(title), body)).encode()


@route(API, 'GET', r'/page/(\d+)')
def page(r, pid):
	p = next((p for p in S['d']['pages'] if p['id'] == int(pid)), None)
	return page_html(p['name'], p['body']) if p else (404, 'text/plain', b'No such page')


@route(API, 'GET', r'/social/(facebook|starpin)')
def social(r, kind):
	items = ''.join('<li>%s: %s</li>' % (html.escape(n['date']), html.escape(n['content'])) for n in news(r)['data'])
	return page_html(kind, '<h1>%s</h1><ul>%s</ul>' % (html.escape(S['d']['about']['title']), items))


@route(API, 'GET', r'/api/v2/places/categories')
def place_categories(r):
	g = num(val(r, 'group_id'))
	return ok([{'id': c['id'], 'group_id': c['group'], 'name': c['name']} for c in S['d']['place_categories'] if c['group'] == g])


@route(API, 'GET', r'/api/v2/places')
def places(r):
	c = num(val(r, 'category_id'))
	return ok([place_json(p, category_id=pc['id']) for pc in S['d']['place_categories'] if pc['id'] == c for p in pc['places']])


@route(API, 'GET', r'/api/v2/slide_decks')
def slide_decks(r):
	return ok([{'id': s['id'], 'session_id': s['session'], 'name': s['name'], 'url': '%s/files/%d.pdf' % (base('eventhub.example'), s['id'])}
		for s in S['d']['slide_decks']], version=1)


@route(API, 'GET', r'/files/(\d+)\.pdf')
def slide_file(r, sid):
	s = next((s for s in S['d']['slide_decks'] if s['id'] == int(sid)), None)
	return (200, 'application/pdf', pdf(s['name'])) if s else (404, 'text/plain', b'No such file')


def pdf(title):
	"""A one-page PDF showing the title."""
	title = re.sub(r'([()\\])', r'\\\1', title)
	content = 'BT /F1 24 Tf 72 720 Td (%s) Tj ET' % title
	objs = ['<</Type/Catalog/Pages 2 0 R>>', '<</Type/Pages/Kids[3 0 R]/Count 1>>',
		'<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>',
		'<</Length %d>>stream\n%s\nendstream' % (len(content), content), '<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>']
	out, offsets = '%PDF-1.4\n', []
	for i, o in enumerate(objs):
		offsets.append(len(out))
		out += '%d 0 obj\n%s\nendobj\n' % (i + 1, o)
	xref = len(out)
	out += 'xref\n0 %d\n0000000000 65535 f \n%s' % (len(objs) + 1, ''.join('%010d 00000 n \n' % o for o in offsets))
	return (out + 'trailer\n<</Size %d/Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)).encode('latin-1', 'replace')


# ---- people and messages ----

def page_of(items, r, limit):
	limit, pg = max(1, num(val(r, 'limit'), limit)), max(1, num(val(r, 'page'), 1))
	return items[(pg - 1) * limit:pg * limit]


def by_name(people):
	return sorted(people, key=lambda p: (p['last'].lower(), p['first'].lower()))


@route(API, 'GET', r'/api/v2/people')
def people(r):
	me = user(r)
	kind = {'attendee': 1, 'delegate': 4}.get(val(r, 'person_type'))
	found = by_name(p for p in S['people'].values() if p['type'] not in (2, 3) and kind in (None, p['type']))
	return ok([pj(p, me) for p in page_of(found, r, 10)])


@route(API, 'GET', r'/api/v2/people/search')
def people_search(r):
	me = user(r)
	words = val(r, 'text', default='').lower().split()
	hay = lambda p: ' '.join([p['first'], p['last'], p['company']] + p['tags']).lower()
	found = by_name(p for p in S['people'].values() if p['type'] not in (2, 3) and all(w in hay(p) for w in words))
	return ok([pj(p, me) for p in found[:max(1, num(val(r, 'limit'), 10))]])


@route(API, 'GET', r'/api/v2/messages/?')
def conversations(r):
	me, last = user(r), {}
	for m in sorted(S['messages'], key=lambda m: m['t']):
		if me['id'] in (m['frm'], m['to']):
			last[m['to'] if m['frm'] == me['id'] else m['frm']] = m
	unread = {m['frm'] for m in S['messages'] if m['to'] == me['id'] and not m['read']}
	rows = [{'secondsago': ago(m['t']), 'status': int(other in unread), 'message': m['text'], 'with': pj(S['people'][other], me)}
		for other, m in sorted(last.items(), key=lambda kv: -kv[1]['t'])]
	return ok(page_of(rows, r, 25))


@route(API, 'GET', r'/api/v2/messages/(\d+)')
def thread(r, pid):
	me, other = user(r), person(pid)
	rows = []
	for m in sorted(S['messages'], key=lambda m: m['t']):
		if {m['frm'], m['to']} == {me['id'], other['id']}:
			m['read'] = m['read'] or m['to'] == me['id']
			rows.append({'id': m['id'], 'secondsago': ago(m['t']), 'tome': int(m['to'] == me['id']), 'message': m['text']})
	return ok(rows)


@route(API, 'POST', r'/api/v2/messages/(\d+)')
def send_message(r, pid):
	me, other = user(r), person(pid)
	text = (val(r, 'message', 'text', 'body') or '').strip()
	if not text:
		raise Err(1, 'The message is empty')
	if not other['privatemsg_public']:
		raise Err(5, 'This person does not take private messages')
	m = dict(id=next_id(S['messages']), frm=me['id'], to=other['id'], text=text, t=time.time(), read=False)
	S['messages'].append(m)
	push({other['id']}, {'type': 1, 'person_id': me['id'], 'person_name': '%s %s' % (me['first'], me['last']),
		'message_body': text, 'avatar_timestamp': me['image_timestamp']})
	return ok({'id': m['id']})


# ---- forum ----

@route(API, 'GET', r'/api/v2/forum/?')
def forum(r):
	me = user(r, required=False)
	rows = [{'id': tp['id'], 'secondsago': ago(tp['posts'][-1]['t']), 'attendees_count': len({p['author'] for p in tp['posts']}),
		'replies_count': len(tp['posts']) - 1, 'title': tp['title'], 'author': pj(S['people'][tp['posts'][0]['author']], me)}
		for tp in sorted(S['topics'], key=lambda tp: -tp['posts'][-1]['t'])]
	return ok(page_of(rows, r, 12))


def topic(tid):
	tp = next((tp for tp in S['topics'] if tp['id'] == int(tid)), None)
	if not tp:
		raise Err(4, 'No such topic')
	return tp


@route(API, 'GET', r'/api/v2/forum/(\d+)')
def forum_posts(r, tid):
	me = user(r, required=False)
	posts = topic(tid)['posts'] if int(tid) else []
	return ok([{'id': p['id'], 'secondsago': ago(p['t']), 'author': pj(S['people'][p['author']], me), 'message': p['text']} for p in posts])


@route(API, 'POST', r'/api/v2/forum/?(\d*)')
def forum_post(r, tid):
	me = user(r)
	text = (val(r, 'message', 'text', 'body') or '').strip()
	if not text:
		raise Err(1, 'The message is empty')
	if num(tid):
		tp = topic(tid)
	else:
		tp = dict(id=next_id(S['topics']), title=(val(r, 'title') or '').strip() or text[:40], posts=[])
		S['topics'].append(tp)
	post = add_post(tp, me['id'], text)
	return ok({'id': post['id'] if num(tid) else tp['id'], 'topic_id': tp['id']})


# ---- ask the speaker, polls, feedback ----

def session(sid):
	s = S['sessions'].get(num(sid))
	if not s:
		raise Err(4, 'No such session')
	return s


@route(API, 'GET', r'/api/v2/session/(\d+)/questions')
def questions(r, sid):
	me, s = user(r, required=False), session(sid)
	qs = sorted((q for q in S['questions'] if q['session'] == s['id']), key=lambda q: -q['t'])
	if val(r, 'sort') == 'popular':
		qs.sort(key=lambda q: -len(q['votes']))
	return ok([{'id': q['id'], 'secondsago': ago(q['t']), 'message': q['text'], 'votes': len(q['votes']),
		'myvote': int(bool(me) and me['id'] in q['votes']), 'person': pj(S['people'][q['person']], me)} for q in qs[:num(val(r, 'limit'), 500)]])


@route(API, 'POST', r'/api/v2/session/(\d+)/questions')
def ask(r, sid):
	me, s = user(r), session(sid)
	text = (val(r, 'message', 'question', 'text') or '').strip()
	if not text:
		raise Err(1, 'The question is empty')
	q = dict(id=next_id(S['questions']), session=s['id'], person=me['id'], text=text, t=time.time(), votes=set())
	S['questions'].append(q)
	S['session_version'] += 1
	push(set(S['people']) - {me['id']}, {'type': 2, 'session_id': s['id'], 'push_type': 2})
	return ok({'id': q['id']})


@route(API, 'POST', r'/api/v2/session/(\d+)/questions/(\d+)/vote')
def vote_question(r, sid, qid):
	me = user(r)
	q = next((q for q in S['questions'] if q['id'] == int(qid) and q['session'] == int(sid)), None)
	if not q:
		raise Err(4, 'No such question')
	(q['votes'].add if num(val(r, 'myvote'), 1) else q['votes'].discard)(me['id'])
	return ok({'id': q['id'], 'votes': len(q['votes']), 'myvote': int(me['id'] in q['votes'])})


@route(API, 'POST', r'/api/v2/vote')
def poll_vote(r):
	me, s = user(r), session(val(r, 'session', 'session_id'))
	answer = num(val(r, 'answer'))
	if answer not in (1, 2, 3):
		raise Err(1, 'Unknown answer')
	votes = S['polls'].setdefault(s['id'], {})
	votes[me['id']] = answer
	n = [sum(a == i for a in votes.values()) for i in (1, 2, 3)]
	return ok({'msg': 'Thank you for voting! Yes: %d, No: %d, No opinion: %d' % tuple(n)})


def feedback_json(me):
	answers, rates = S['answers'].get(me['id'], {}), S['rates'].get(me['id'], {})
	part = lambda t: {'closed_questions': [{'question_id': q['id'], 'question_text': q['text'], 'question_answer': answers.get(q['id'], 0)}
			for q in S['d']['feedback'] if q['type'] == t and q['closed']],
		'open_questions': [{'question_id': q['id'], 'question_text': q['text'], 'question_answer': answers.get(q['id'], '')}
			for q in S['d']['feedback'] if q['type'] == t and not q['closed']]}
	return ok({'overall_assessment': part(1), 'additional_questions': part(2),
		'rate_panels': [{'session_id': s['id'], 'question_rate': rates.get(s['id'], 0)} for s in S['sessions'].values() if s.get('feedback')]})


@route(API, 'GET', r'/api/v2/feedback')
def feedback(r):
	return feedback_json(user(r))


@route(API, 'POST', r'/api/v2/feedback')
def send_feedback(r):
	"""Takes question_id + question_answer, session_id + question_rate, or many question_<id> / rate_<session id> fields."""
	me = user(r)
	pairs = [(k, v) for k, v in r.f.items() if re.fullmatch(r'(question|rate)_\d+', k)]
	if 'question_id' in r.f:
		pairs.append(('question_' + r.f['question_id'], val(r, 'question_answer', 'answer', default='')))
	if 'session_id' in r.f:
		pairs.append(('rate_' + r.f['session_id'], val(r, 'question_rate', 'rate', default='')))
	if not pairs:
		raise Err(1, 'No answers sent')
	updates = []  # all are checked before any is kept
	for k, v in pairs:
		kind, i = k.split('_')
		if kind == 'rate':
			if not S['sessions'].get(int(i), {}).get('feedback'):
				raise Err(4, 'This session is not rated')
			if not 1 <= num(v) <= 5:
				raise Err(1, 'A rate is 1 to 5')
			updates.append((S['rates'], int(i), num(v)))
			continue
		q = next((q for q in S['d']['feedback'] if q['id'] == int(i)), None)
		if not q:
			raise Err(4, 'No such question')
		if q['closed'] and not 1 <= num(v) <= 5:
			raise Err(1, 'An answer is 1 to 5')
		updates.append((S['answers'], q['id'], num(v) if q['closed'] else v.strip()))
	for store, key, v in updates:
		store.setdefault(me['id'], {})[key] = v
	return feedback_json(me)


# ---- images ----

def png(w, h, color):
	raw = (b'\x00' + bytes(color) * w) * h
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


@route(IMG, 'GET', r'/(people|sponsor|place|news|contact|menuicon)/(\d+)/(\d+)/(\d+)(?:x(\d+))?\.jpg')
def image(r, kind, client, iid, w, h):
	if kind == 'people' and int(iid) in S['avatars']:
		data = S['avatars'][int(iid)]
		return 200, 'image/png' if data.startswith(b'\x89PNG') else 'image/jpeg', data
	w = min(max(int(w), 1), 1024)
	h = min(max(int(h or w), 1), 1024)
	seed = hashlib.md5(('%s/%s/%s' % (kind, client, iid)).encode()).digest()
	return 200, 'image/png', png(w, h, [64 + b % 160 for b in seed[:3]])


# ---- Twitter and LinkedIn OAuth 1.0a stand-ins ----

def oauth_params(r):
	p = dict(r.q, **r.f)
	p.update((k, unquote(v)) for k, v in re.findall(r'(\w+)="([^"]*)"', r.headers.get('Authorization', '')))
	return p


def text_reply(body, status=200):
	return status, 'text/plain; charset=utf-8', body.encode()


def json_reply(obj, status=200):
	return status, 'application/json; charset=utf-8', json.dumps(obj, ensure_ascii=False).encode()


@route(TW + LI, 'POST', r'/oauth/request_token|/uas/oauth/requestToken')
def request_token(r):
	p = oauth_params(r)
	tok, secret = 'rt-' + secrets.token_hex(8), secrets.token_hex(8)
	S['oauth'][tok] = {'secret': secret, 'callback': p.get('oauth_callback', 'oob'), 'verifier': secrets.token_hex(6),
		'svc': 'tw' if r.host in TW else 'li'}
	return text_reply(urlencode({'oauth_token': tok, 'oauth_token_secret': secret, 'oauth_callback_confirmed': 'true'}))


@route(TW + LI, 'GET', r'/oauth/(?:authorize|authenticate)|/uas/oauth/(?:authorize|authenticate)')
def authorize(r):
	"""The sign-in page: it lets the user in at once by redirecting to the app's callback (deny=1 refuses)."""
	tok = val(r, 'oauth_token')
	t = S['oauth'].get(tok)
	if not t:
		return text_reply('Unknown request token', 404)
	cb = t['callback']
	loc = cb + ('&' if '?' in cb else '?') + (urlencode({'denied': tok}) if val(r, 'deny') else urlencode({'oauth_token': tok, 'oauth_verifier': t['verifier']}))
	return 302, 'text/html; charset=utf-8', ('<a href="%s">Continue</a>' % html.escape(loc)).encode(), {'Location': loc}


@route(TW + LI, 'POST', r'/oauth/access_token|/uas/oauth/accessToken')
def access_token(r):
	p = oauth_params(r)
	t = S['oauth'].get(p.get('oauth_token'))
	if not t or p.get('oauth_verifier') != t['verifier']:
		return text_reply('Invalid request token or verifier', 401)
	del S['oauth'][p['oauth_token']]
	tok, secret = 'at-' + secrets.token_hex(8), secrets.token_hex(8)
	member = S['d']['twitter_user'] if t['svc'] == 'tw' else S['d']['linkedin_member']
	S['access'][tok] = {'secret': secret, 'svc': t['svc'], 'member': member}
	extra = {'user_id': member['id'], 'screen_name': member['screen_name']} if t['svc'] == 'tw' else {'oauth_expires_in': 5183999}
	return text_reply(urlencode(dict({'oauth_token': tok, 'oauth_token_secret': secret}, **extra)))


def tweet_json(t):
	return {'id': t['id'], 'id_str': str(t['id']), 'text': t['text'], 'user': {'screen_name': t['user']},
		'created_at': time.strftime('%a %b %d %H:%M:%S +0000 %Y', time.gmtime(t['t']))}


@route(TW, 'POST', r'/1\.1/statuses/update\.json')
def tweet(r):
	a = S['access'].get(oauth_params(r).get('oauth_token'))
	if not a or a['svc'] != 'tw':
		return json_reply({'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]}, 401)
	text = val(r, 'status', default='').strip()
	if not text:
		return json_reply({'errors': [{'code': 170, 'message': 'Missing required parameter: status.'}]}, 403)
	t = dict(id=next_id(S['tweets']), user=a['member']['screen_name'], text=text, t=time.time())
	S['tweets'].append(t)
	return json_reply(tweet_json(t))


def found_tweets(r):
	q = val(r, 'q', default='').lower()
	return [t for t in sorted(S['tweets'], key=lambda t: -t['t']) if q in t['text'].lower()]


@route(TW, 'GET', r'/1\.1/search/tweets\.json')
def search_tweets(r):
	return json_reply({'statuses': [tweet_json(t) for t in found_tweets(r)]})


@route(TW, 'GET', r'/search')
def tweet_feed(r):
	"""The feed page that the app's Twitter screen shows (config stream_urls.twitter)."""
	items = ''.join('<li><b>@%s</b> %s</li>' % (html.escape(t['user']), html.escape(t['text'])) for t in found_tweets(r))
	return page_html('Tweets', '<h1>%s</h1><ul>%s</ul>' % (html.escape(val(r, 'q', default='')), items))


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
	def handle_one(self):
		u = urlsplit(self.path)
		self.host = (self.headers.get('Host') or '').split(':')[0].lower()
		self.q = dict(parse_qsl(u.query, keep_blank_values=True))
		body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
		ctype = self.headers.get('Content-Type', '')
		self.f, self.files = {}, {}
		if ctype.startswith('multipart/'):
			msg = BytesParser(policy=policy.HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
			for part in msg.iter_parts():
				name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
				if part.get_filename():
					self.files[name] = data
				else:
					self.f[name] = data.decode('utf-8', 'replace')
		else:
			self.f = dict(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
		for hosts, methods, rx, fn in ROUTES:
			m = rx.fullmatch(u.path)
			if m and self.host in hosts and self.command in methods:
				break
		else:
			return json_reply({'success': 0, 'error': {'code': 4, 'message': 'Not found'}}, 404) if self.host in API else text_reply('Not found', 404)
		try:
			with LOCK:
				res = fn(self, *m.groups())
		except Err as e:
			res = {'success': 0, 'error': {'code': e.code, 'message': e.message}}
		return json_reply(res) if isinstance(res, dict) else res

	def reply(self):
		try:
			res = self.handle_one()
		except Exception as e:  # a fault here is logged and answered, the server goes on
			traceback.print_exc()
			res = json_reply({'success': 0, 'error': {'code': 500, 'message': str(e)}}, 500)
		status, ctype, body, headers = (res + ({},))[:4]
		self.send_response(status)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		for k, v in headers.items():
			self.send_header(k, v)
		self.end_headers()
		self.wfile.write(body)

	do_GET = do_POST = do_DELETE = do_PUT = reply

	def log_message(self, fmt, *args):
		sys.stderr.write('%s %s\n' % (getattr(self, 'host', '-'), fmt % args))


# ---- certificate, trust store and hosts file ----

def setup(out):
	out.mkdir(parents=True, exist_ok=True)
	crt, key, store, hosts = out / 'server.crt', out / 'server.key', out / 'truststore.p12', out / 'hosts'
	hosts.write_text(''.join('127.0.0.1 %s\n' % h for h in ('localhost',) + HOSTS))
	if not (crt.exists() and key.exists()):
		san = ','.join(['DNS:' + h for h in HOSTS + ('localhost',)] + ['IP:127.0.0.1'])
		subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=conference backend stand-in',
			'-keyout', str(key), '-out', str(crt), '-addext', 'subjectAltName=' + san], check=True, capture_output=True)
		if store.exists():
			store.unlink()
	if not store.exists():
		keytool = shutil.which('keytool') or os.path.join(os.environ.get('JAVA_HOME', ''), 'bin', 'keytool')
		subprocess.run([keytool, '-importcert', '-noprompt', '-alias', 'stub-server', '-file', str(crt), '-keystore', str(store),
			'-storetype', 'PKCS12', '-storepass', STORE_PASSWORD], check=True, capture_output=True)
	return crt, key, store, hosts


def main():
	ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
	ap.add_argument('--http-port', type=int, default=int(os.environ.get('STUB_HTTP_PORT', 80)))
	ap.add_argument('--https-port', type=int, default=int(os.environ.get('STUB_HTTPS_PORT', 443)))
	ap.add_argument('--bind', default='127.0.0.1')
	ap.add_argument('--out', type=Path, default=Path(os.environ.get('STUB_SERVER_DIR', HERE.parents[1] / 'target' / 'stub-server')))
	ap.add_argument('--data', type=Path, default=HERE / 'event.json')
	ap.add_argument('--setup', action='store_true', help='only write the certificate, trust store and hosts file')
	a = ap.parse_args()
	crt, key, store, hosts = setup(a.out.resolve())
	print('hosts file %s, trust store %s (PKCS12, password %s)' % (hosts, store, STORE_PASSWORD), flush=True)
	if a.setup:
		return
	PORTS.update(http=a.http_port, https=a.https_port)
	load(a.data)
	ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	ctx.load_cert_chain(crt, key)
	http_srv = ThreadingHTTPServer((a.bind, a.http_port), Handler)
	https_srv = ThreadingHTTPServer((a.bind, a.https_port), Handler)
	https_srv.socket = ctx.wrap_socket(https_srv.socket, server_side=True)
	threading.Thread(target=https_srv.serve_forever, daemon=True).start()
	print('ready http://%s:%d https://%s:%d' % (a.bind, a.http_port, a.bind, a.https_port), flush=True)
	try:
		http_srv.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == '__main__':
	main()
