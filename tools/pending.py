# Recomputes the `pending` profile's exclude list in pom.xml: the files of ../shared/notes/cycle.txt, plus every
# file that does not compile (directly, or because it needs an excluded one). Run from the project root.
import os, re, subprocess, sys
cycle = {l.strip().replace('src/main/java/', '') for l in open('../shared/notes/cycle.txt') if l.strip()}
cycle = {c for c in cycle if os.path.exists('src/main/java/' + c)}
pom = open('pom.xml').read()
def write(p):
    body = '\n'.join(f'                    <exclude>{f}</exclude>' for f in sorted(p))
    s = re.sub(r'(<!-- PENDING -->)(.*?)(\n\s*</excludes>)', lambda m: m.group(1) + '\n' + body + m.group(3), pom, flags=re.S)
    open('pom.xml', 'w').write(s)
pending = set(cycle) if '--keep-cycle' in sys.argv else set()
for it in range(40):
    write(pending)
    r = subprocess.run('mvn -q -B -o compile 2>&1', shell=True, capture_output=True, text=True)
    errs = set(re.findall(r'\[ERROR\] \S*/src/main/java/(\S+?\.java)', r.stdout)) - pending
    print(it, len(errs), flush=True)
    if not errs:
        if 'ERROR' in r.stdout: print(r.stdout[-3000:])
        break
    pending |= errs
print('pending', len(pending))
