#!/usr/bin/env python3
"""Finds the .java files that compile together and writes the rest into pom.xml's compiler excludes.
usage: python3 .ci/autoexclude.py [repo] [--dry]   (repo defaults to .; needs the dependencies in ~/.m2)
Writes target/javac-first-errors.txt (errors with every file in) and target/javac-last-errors.txt."""
import os, re, subprocess, sys, tempfile, collections
args = [a for a in sys.argv[1:] if not a.startswith('--')]
dry = '--dry' in sys.argv
repo = os.path.abspath(args[0] if args else '.')
os.chdir(repo)
pom = open('pom.xml').read()
import hashlib
_h = hashlib.md5(pom.encode()).hexdigest()
_cpf = '/tmp/autoexclude-cp-%s.txt' % _h
if not os.path.exists(_cpf):
    subprocess.run(['mvn', '-B', '-o', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + _cpf], check=True)
CP = open(_cpf).read().strip().split(':')
def _aar(p):
    d = '/tmp/autoexclude-aar/' + os.path.basename(p)
    if not os.path.exists(d + '/classes.jar'):
        os.makedirs(d, exist_ok=True)
        subprocess.run(['unzip', '-qo', p, 'classes.jar', '-d', d], check=True)
    return d + '/classes.jar'
CP = ':'.join(_aar(p) if p.endswith('.aar') else p for p in CP
              if not any(x in p for x in ('robolectric/robolectric', 'junit', 'hamcrest', 'androidx/test', 'espresso')))
ROOTS = ['core', 'stubs', '.']
files = {}  # path -> (root, rel)
for r in ROOTS:
    base = os.path.join(r, 'src/main/java')
    for dp, dn, fn in os.walk(base):
        for f in fn:
            if f.endswith('.java'):
                rel = os.path.relpath(os.path.join(dp, f), base)
                files[os.path.normpath(os.path.join(base, rel))] = (r, rel)
rdir = tempfile.mkdtemp()
subprocess.run(['aapt', 'package', '-f', '-m', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rdir,
                '--extra-packages', 'com.tuya.smart.bluetooth'], check=True)
rfiles = [os.path.join(dp, f) for dp, dn, fn in os.walk(rdir) for f in fn if f.endswith('.java')]
out = tempfile.mkdtemp()
def javac(fs):
    with open(os.path.join(out, 'args'), 'w') as a:
        a.write('\n'.join(list(fs) + rfiles))
    p = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW', '-proc:none',
                        '-encoding', 'UTF-8', '--release', '17', '-cp', CP, '-d', os.path.join(out, 'cls'), '@' + os.path.join(out, 'args')],
                       capture_output=True, text=True)
    text = p.stdout + p.stderr
    bad = set()
    for m in re.finditer(r'^(\S+\.java):\d+: error', text, re.M):
        bad.add(os.path.relpath(os.path.abspath(m.group(1)), repo))
    return p.returncode, text, bad
cur = set(files)
first = None
os.makedirs('target', exist_ok=True)
while True:
    rc, text, bad = javac(sorted(cur))
    if first is None:
        first = text
        open('target/javac-first-errors.txt', 'w').write(text)
    open('target/javac-last-errors.txt', 'w').write(text)
    badin = bad & cur
    if rc == 0:
        break
    if not badin:
        print(text[-3000:]); sys.exit('javac failed outside the project files')
    # Maven's compiler excludes match a relative path in every source root: leave out each copy.
    badrel = {files[f][1] for f in badin}
    cur = {f for f in cur if files[f][1] not in badrel}
    print('round: %d files left out, %d in' % (len(badin), len(cur)), flush=True)
excl = collections.defaultdict(list)
for f in sorted(set(files) - cur):
    r, rel = files[f]
    excl[r].append(rel)
lines = []
for r in ROOTS:
    n_all = sum(1 for f in files.values() if f[0] == r)
    print('%-14s %4d built, %4d left out' % (r if r != '.' else 'src', n_all - len(excl[r]), len(excl[r])))
    if excl[r]:
        lines.append('                        <!-- %s -->' % (r if r != '.' else 'src'))
        lines += ['                        <exclude>%s</exclude>' % x for x in excl[r]]
block = '<excludes>\n                        <!-- EXCLUDES -->\n' + '\n'.join(lines) + ('\n' if lines else '') + '                    </excludes>'
new = re.sub(r'<excludes>\s*<!-- EXCLUDES -->.*?</excludes>', lambda m: block, pom, flags=re.S)
if not dry:
    open('pom.xml', 'w').write(new)
